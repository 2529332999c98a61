/*
 * Form plugin for creating an import task that keeps the task's fields consistent with each other
 * and limits which migration templates can be chosen. Changing the archived-data flag rewrites the
 * number prefix. Choosing a template fills an empty write task type from that template. Changing
 * the write task type clears a template whose type no longer matches. A page-cache flag, set just
 * before the template copies its type in, tells the writetasktype branch that this change came
 * from the template, so the template is not cleared straight after it was picked.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class ImportTaskEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Page-cache key that is present only between the template copying its write task type in and
     * the resulting writetasktype change being handled.
     */
    private static final String MIGRATION_TPL_CHANGE_KEY = "migrationtpl_change";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter showParameter = (FormShowParameter)e.getSource();
        // Replaces the caption for every opening of this form with the localized "create task"
        // text.
        showParameter.setCaption(ResManager.loadKDString("创建任务", "ImportTaskEdit_0",
            "swc-hsas-formplugin", new Object[0]));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit migrationTpl = this.getView().getControl("migrationtpl");
        // Registers this plugin as the F7 listener, so beforeDoOperation-style filtering in
        // beforeF7Select runs each time the template picker opens.
        migrationTpl.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        switch (e.getProperty().getName()) {
            case "isarchiveddata":
                // 当修改归档标识时，修改任务编号前缀
                this.setNumberPrix();
                break;
            case "migrationtpl":
                this.setWriteTaskTypeByMigrationTpl();
                break;
            case "writetasktype":
                // A null cache entry means the user changed the type directly, so a mismatching
                // template is cleared; otherwise the change came from
                // setWriteTaskTypeByMigrationTpl and only the one-shot flag is consumed.
                if (this.getPageCache().get(MIGRATION_TPL_CHANGE_KEY) == null) {
                    this.clearMigrationTplByWriteTaskType();
                } else {
                    this.getPageCache().remove(MIGRATION_TPL_CHANGE_KEY);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "migrationtpl":
                // 控制可选择的迁移模板
                // 1.启用
                // 2.审核通过
                // 3.模板的数据是否归档字段与任务的数据是否归档一致
                // 4.选择的任务组织与模板组织一致
                // 5.写入任务类型不为空时，写入任务类型一致
                QFilter qFilter =
                    new QFilter("enable", "=", "1");
                qFilter.and(new QFilter("status", "=", "C"));
                boolean isArchivedData = (Boolean)this.getModel().getValue("isarchiveddata");
                // The boolean flag is stored as "1" or "0" in the template filter, e.g. an
                // archived task only lists templates whose isarchiveddata is "1".
                qFilter.and(new QFilter("isarchiveddata", "=", isArchivedData ? "1" : "0"));
                // No organisation condition is added while no organisation is chosen yet.
                DynamicObject org = (DynamicObject)this.getModel().getValue("org");
                if (org != null) {
                    qFilter.and(new QFilter("org.id", "=", org.getLong("id")));
                }
                String writeTaskType = (String)this.getModel().getValue("writetasktype");
                // With an empty write task type any type is allowed; once chosen, only templates
                // of that type are listed.
                if (SWCStringUtils.isNotEmpty(writeTaskType)) {
                    qFilter.and(new QFilter("writetasktype", "=", writeTaskType));
                }

                ListFilterParameter listFilterParameter =
                    ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
                // The combined filter is appended to the picker list's own filters rather than
                // replacing them.
                listFilterParameter.getQFilters().add(qFilter);
                break;
            default:
        }
    }

    /**
     * 设置编号前缀
     */
    private void setNumberPrix() {
        boolean isArchivedData = (Boolean)this.getModel().getValue("isarchiveddata");
        // 业务归档使用 TP
        if (isArchivedData) {
            this.getModel().setValue("numberprix", "TP");
        } else {
            this.getModel().setValue("numberprix", "TC");
        }
    }

    /**
     * 迁移模板修改时，写入任务类型为空的情况下，同步迁移模板类型
     */
    private void setWriteTaskTypeByMigrationTpl() {
        DynamicObject migrationTemple = (DynamicObject)this.getModel().getValue("migrationtpl");
        // Only an empty write task type is filled, so a type the user already chose is never
        // overwritten by a template.
        if (migrationTemple != null && SWCStringUtils.isEmpty((String)this.getModel().getValue("writetasktype"))) {
            this.getPageCache().put(MIGRATION_TPL_CHANGE_KEY, "1");
            this.getModel().setValue("writetasktype", migrationTemple.getString("writetasktype"));
        }
    }

    /**
     * 写入任务类型修改时，若与迁移模板的写入任务类型不一致，则清空迁移模板
     */
    private void clearMigrationTplByWriteTaskType() {
        DynamicObject migrationTemple = (DynamicObject)this.getModel().getValue("migrationtpl");
        if (migrationTemple != null
            && !SWCStringUtils.equals(migrationTemple.getString("writetasktype"), (String)this.getModel().getValue("writetasktype"))) {
            // Setting the template to null raises a migrationtpl change, which
            // setWriteTaskTypeByMigrationTpl ignores because the template is then null.
            this.getModel().setValue("migrationtpl", null);
        }
    }
}
