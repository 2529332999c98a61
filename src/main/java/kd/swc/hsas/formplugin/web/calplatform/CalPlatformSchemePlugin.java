/*
 * Edits the current user's default filter schemes in hsas_calplatformscheme, one per tab type 1 to
 * 3. When new data is created, it loads the user's schemes keyed by tabtype and fills one
 * schemeentry row per tab. On OK it reloads those schemes, updates a scheme whose tabtype matches
 * a row or creates a new one, saves all of them in one call and closes. Picking payrollscene
 * requires the row's payroll group first.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calplatform.CalPlatformHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算平台方案设置：当前用户每个页签（1 薪资日程，2 状态跟踪，3 结果分析）的默认筛选条件
 */
public class CalPlatformSchemePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String KEY_SCHEMEENTRY = "schemeentry";
    private static final String KEY_BTNOK = "btnok";
    /**
     * These fields are copied both from scheme to row when loading and from row to scheme when
     * saving, so each one must exist on both entities.
     */
    private static final String[] SCHEME_FIELDS = {"payrollgroup", "payrollscene", "calperiodtype", "calperiodscheme"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTNOK);
        // Only the payrollscene control gets the F7 listener, so beforeF7Select runs for that
        // field alone.
        BasedataEdit payrollscene = this.getControl("payrollscene");
        payrollscene.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 薪资核算场景只列出该行薪资核算组下的场景，同工作台
        DynamicObject payrollgroup = (DynamicObject) this.getModel().getValue("payrollgroup", evt.getRow());
        // With no group on the row, the selection is cancelled and a tip is shown. Otherwise
        // CalPlatformHelper restricts the list using that group.
        if (payrollgroup == null) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先维护“薪资核算组”的值。",
                "CalPlatformHelper_3", "swc-hsas-business", new Object[0]));
            return;
        }
        CalPlatformHelper.beforeCalRuleSelect(evt, payrollgroup, this.getView());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, DynamicObject> schemes = this.queryUserSchemes();
        // 每个页签一行，没有方案的页签默认显示
        for (int tabType = 1; tabType <= 3; tabType++) {
            int row = this.getModel().createNewEntryRow(KEY_SCHEMEENTRY);
            this.getModel().setValue("tabtype", String.valueOf(tabType), row);
            DynamicObject scheme = schemes.get(String.valueOf(tabType));
            // A tab without a saved scheme defaults to shown. Otherwise the stored isshow is used.
            this.getModel().setValue("isshow", scheme == null || scheme.getBoolean("isshow"), row);
            if (scheme != null) {
                for (String field : SCHEME_FIELDS) {
                    this.getModel().setValue(field, scheme.get(field), row);
                }
            }
        }
        // Clears the changed flag so that values filled in by code are not treated as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!KEY_BTNOK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        // 保存方案
        Map<String, DynamicObject> schemes = this.queryUserSchemes();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calplatformscheme");
        List<DynamicObject> saveList = new ArrayList<>(3);
        for (DynamicObject entry : this.getModel().getEntryEntity(KEY_SCHEMEENTRY)) {
            String tabType = entry.getString("tabtype");
            DynamicObject scheme = schemes.get(tabType);
            boolean isUpdate = scheme != null;
            if (!isUpdate) {
                scheme = helper.generateEmptyDynamicObject();
            }
            // isUpdate tells the helper whether the object is an existing record or a freshly
            // generated one.
            CalPlatformHelper.setSystemFieldValue(scheme, isUpdate);
            scheme.set("tabtype", tabType);
            scheme.set("isshow", entry.getBoolean("isshow"));
            for (String field : SCHEME_FIELDS) {
                scheme.set(field, entry.get(field));
            }
            saveList.add(scheme);
        }
        // All rows are saved in one call before the view is closed.
        helper.save(saveList.toArray(new DynamicObject[0]));
        this.getView().close();
    }

    /**
     * 当前用户的方案，按页签
     */
    private Map<String, DynamicObject> queryUserSchemes() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calplatformscheme");
        // Only schemes created by the current user are loaded.
        QFilter userFilter = new QFilter("creator.id", "=", RequestContext.get().getCurrUserId());
        Map<String, DynamicObject> schemes = new HashMap<>(3);
        for (DynamicObject scheme : helper.query(new QFilter[] {userFilter})) {
            // If the user has several schemes with the same tabtype, the last one returned
            // replaces the earlier ones in the map.
            schemes.put(scheme.getString("tabtype"), scheme);
        }
        return schemes;
    }
}
