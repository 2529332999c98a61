/*
 * Edits one user's report display settings: the subtotal type and whether to show a grand total,
 * for the report type in the "reporttype" custom parameter. On new data it adds a hover tip, hides
 * the subtotal type for the sum and difference reports, and fills defaults. It then overrides
 * those defaults with the user's saved hsas_salaryrptdisset record, if one exists. The "apply"
 * button pushes the values into the parent view's display cache and closes the form.
 * "applyandsave" does the same, then updates the saved record or creates one.
 * getCurrentUserSetting is the lookup by user and report type that both loading and saving use.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.common.enums.SalaryRptTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 * desc: 薪酬报表显示方案
 */
public class SalaryRptDisplaySettingEdit extends AbstractBasePlugIn {

    private static final String KEY_APPLY = "apply";
    private static final String KEY_APPLYANDSAVE = "applyandsave";

    /**
     * Registering the toolbar is what routes its button clicks to itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Binds the model to the hsas_salaryrptdisset entity, so the fields read and set below come
     * from that entity's metadata.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_salaryrptdisset");
        e.setNewEntityType(mainType);
    }

    @Override
    public void afterCreateNewData(EventObject eo) {
        super.afterCreateNewData(eo);
        DynamicObject info = this.getModel().getDataEntity();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing "reporttype" parameter gives 0, which matches neither tip nor either
        // hidden-field case.
        int reportType = MapUtils.getIntValue(customParams, "reporttype", 0);

        // 设置小计提示
        setTips(reportType);

        // 工资表汇总表和差异对比表隐藏小计类型，显示是否显示总计
        if (SalaryRptTypeEnum.SALARYSUMRPT.getCode() == reportType || SalaryRptTypeEnum.SALARYDIFFRPT.getCode() == reportType) {
            this.getView().setVisible(false, "sumtype");
            this.getView().setVisible(true, "flexshowtotal");
        }

        // 小计类型默认值
        if (info.get("sumtype") == null) {
            info.set("sumtype", 2);
        }
        // 报表类型
        if (info.get("reporttype") == null) {
            info.set("reporttype", reportType);
        }

        // 显示总计默认值(是)
        if (info.get("isshowtotal") == null) {
            info.set("isshowtotal", Boolean.TRUE);
        }
        // A saved record for this user and report type replaces all four values, including
        // operateuser.
        DynamicObject oldInfo = getCurrentUserSetting(reportType);
        if (oldInfo != null) {
            info.set("sumtype", oldInfo.get("sumtype"));
            info.set("reporttype", oldInfo.get("reporttype"));
            info.set("operateuser", oldInfo.get("operateuser"));
            info.set("isshowtotal", oldInfo.get("isshowtotal"));
        }
    }

    // 根据类型设置提示
    private void setTips(int reportType) {
        String content = null;

        // Only types 1 (subtotal by department code) and 2 (subtotal by employee number) have a
        // text; for any other type, content stays null.
        switch (reportType) {
            case (1):
                content = ResManager.loadKDString("小计：将相同部门编码的数据进行合计，并作为小计行显示。", "SalaryRptDisplaySettingEdit_0", "swc-hsas-formplugin", new Object[0]);//小计：将相同部门编码的数据进行合计，并作为小计行显示。
                break;
            case (2):
                content = ResManager.loadKDString("小计：将相同工号的数据进行合计，并作为小计行显示（查看小计时会使用系统默认排序）。", "SalaryRptDisplaySettingEdit_1", "swc-hsas-formplugin", new Object[0]);//小计：将相同工号的数据进行合计，并作为小计行显示（查看小计时会使用系统默认排序）。
                break;
        }

        ComboEdit tipsControl = this.getControl("sumtype");
        Tips tips = new Tips("text", null, new LocaleString(content), false, null);
        // The tip shows when the pointer hovers over the sumtype combo.
        tips.setTriggerType("hover");
        tipsControl.addTips(tips);
    }

    // 获取当前用户该报表的保存方案
    private DynamicObject getCurrentUserSetting(int reportType) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryrptdisset");
        String userIdStr = RequestContext.get().getUserId();
        Long userId = Long.valueOf(userIdStr);
        String field = "id,reporttype,sumtype,operateuser,isshowtotal";
        // reporttype is compared as text; for example, type 2 filters on reporttype = "2". Both
        // filters must match, and callers treat a null result as meaning there is no saved
        // setting.
        QFilter reporttype = new QFilter("reporttype", "=", String.valueOf(reportType));
        QFilter userFilter = new QFilter("operateuser.id", "=", userId);
        QFilter[] filters = {userFilter, reporttype};
        return helper.queryOne(field, filters);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The keys are checked separately, and a key that matches neither does nothing.
        String button = evt.getItemKey();
        if (KEY_APPLY.equals(button)) {
            apply();
        }
        if (KEY_APPLYANDSAVE.equals(button)) {
            applyandsave();
        }
    }

    private boolean apply() {
        DynamicObject info = this.getModel().getDataEntity();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        int reportType = MapUtils.getIntValue(customParams, "reporttype", 0);
        // Both values pass through their string form: sumtype 2 becomes "2" and then 2, and
        // isshowtotal is true only when its text is "true".
        int sumtype = Integer.parseInt(info.get("sumtype") + "");
        boolean isShowTotal = Boolean.parseBoolean(info.get("isshowtotal") + "");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("reporttype", reportType);
        map.put("sumtype", sumtype);
        map.put("isshowtotal", isShowTotal);
        // 标记已载入数据
        map.put("isLoad", Boolean.TRUE);
        // The parent view's cache for this report type receives the chosen values.
        SalaryRptService.updateDisplaySettingCache(this.getView().getParentView(), map, reportType);

        Map<String, Object> parentCustomParams = this.getView().getParentView().getFormShowParameter().getCustomParams();
        // isChange tells the parent that the settings changed, and the parent's whole custom
        // parameter map is returned as the data.
        parentCustomParams.put("isChange", Boolean.TRUE);
        this.getView().returnDataToParent(parentCustomParams);
        this.getView().close();
        return true;
    }

    private void applyandsave() {
        // apply always returns true, so every "applyandsave" click also saves.
        if (apply()) {
            save();
        }
    }

    // 报表设置保存
    private void save() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryrptdisset");
        String userIdStr = RequestContext.get().getUserId();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        int reporttype = MapUtils.getIntValue(customParams, "reporttype", 0);
        Long userId = Long.valueOf(userIdStr);
        // 先查询该用户的报表显示设置是否存在，如果存在，直接修改原有值，否则创建新值
        DynamicObject info = getCurrentUserSetting(reporttype);
        if (info == null) {
            info = helper.generateEmptyDynamicObject();
        }
        IDataModel model = this.getModel();
        // Reads the model again instead of reusing apply's map, and parses the values in the same
        // string-based way.
        int sumtype = Integer.parseInt(model.getValue("sumtype") + "");
        boolean isShowTotal = Boolean.parseBoolean(model.getValue("isshowtotal") + "");
        info.set("reporttype", reporttype); // 报表类型
        info.set("sumtype", sumtype); // 小计类型
        info.set("operateuser", userId); // 操作用户
        info.set("isshowtotal", isShowTotal); // 是否显示总计
        // Writes either the updated existing record or the newly generated one.
        helper.saveOne(info);
    }

}
