/*
 * Opens a list of the historical versions of the position-role record on the current row of the
 * "entryentity" grid. It does this only after the "view history" operation succeeds.
 * afterDoOperation dispatches on the operate key. openHisListPage resolves the row's id through
 * getSelectedPK, and openHisListPageOne builds a new main-tab list page filtered to that id's
 * non-current versions. getViewEntity is protected, so a subclass can point the list at another
 * entity.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * @Description 任职经历
 **/

public class EmpPosOrgRelViewHisEdit extends AbstractFormPlugin {

    /**
     * Operate key checked in afterDoOperation; no other key opens the history list.
     */
    private static final String OP_VIEWHIS = "donothing_viewhis";


    protected String getViewEntity() {
        return "hsas_depemp";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case OP_VIEWHIS:
                // A failed operation result leaves the view unchanged.
                if (args.getOperationResult().isSuccess()) {
                    openHisListPage();
                }
                break;
            default:
                break;
        }
    }

    protected void openHisListPage() {
        Long id = getSelectedPK();
        // A null id means no entry row is current, so no page opens.
        if (id == null) {
            return;
        }
        openHisListPageOne(id);
    }

    protected void openHisListPageOne(Long boId) {
        ListShowParameter showParam = new ListShowParameter();
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParam.setParentPageId(this.getView().getPageId());
        // 字段对应的基础资料表单标识
        showParam.setBillFormId(getViewEntity());
        showParam.setFormId("bos_list");
        // These custom parameters ask the list form to show historical versions for the record
        // passed as boid.
        showParam.setCustomParam("option", "showhisversion");
        showParam.setCustomParam("hisinfolist", "hisinfolist");
        showParam.setCustomParam("boid", boId);
        String caption = this.getView().getFormShowParameter().getCaption();
        // Falls back to the form metadata caption of the current entity when the show parameter
        // carries none; the localized suffix is appended either way.
        if (caption == null) {
            caption = FormMetadataCache.getFormConfig(this.getView().getEntityId()).getCaption().getLocaleValue();
        }
        String historyTitle = ResManager.loadKDString("历史数据版本", "HisLineTimeTplFormEdit_0", "hrmp-hbp-formplugin");
        caption += historyTitle;
        showParam.setCaption(caption);
        // Together the two filters keep rows of this boid whose iscurrentversion is false, so the
        // current version itself is excluded.
        QFilter qFilter1 = new QFilter("boid", "=", boId);
        QFilter qFilter2 = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        showParam.getListFilterParameter().getQFilters().add(qFilter1);
        showParam.getListFilterParameter().getQFilters().add(qFilter2);
        this.getView().showForm(showParam);
    }



    private Long getSelectedPK() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        // 未选中分录行
        if (rowIndex < 0) {
            return null;
        }
        DynamicObject dynamicObject = entryEntity.get(rowIndex);
        // The id of the row's workrole reference becomes the boid used to filter the history list.
        return dynamicObject.getLong("workrole.id");
    }

}
