/*
 * Drives the confirmation dialog for deleting calculation rule entries. Before binding, it fills
 * four labels with counts that the opener passes as custom parameters. When the OK button is
 * clicked, it hands the two checkbox choices back to the opener and closes. The click listener
 * registered in registerListener is what makes click fire for the OK button. The labels read only
 * the show parameters, so the two steps share no state.
 */
package kd.swc.hsas.formplugin.web.basedata.calrule;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 计算规则删除分录确认（hsas_deleteconfirm）：确定时返回是否同时删除被公式依赖的薪酬项目、所在计算步骤的薪酬项目
 */
public class CalRuleDeleteConfirmPlugin extends AbstractFormPlugin {

    private static final String KEY_BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTN_OK);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Label labTotal = this.getControl("labtotal");
        // Each count is cast to Integer, so the opener must pass totalCount, successNum,
        // formulaWarningNum and groupWarningNum as Integer values. A missing one formats as the
        // text "null". Locale.ROOT keeps the %s formatting independent of the user's locale.
        labTotal.setText(String.format(Locale.ROOT, ResManager.loadKDString("您已选择%s个薪酬项目删除，其中：", "CalRuleDeleteConfirmPlugin_0", "swc-hsas-formplugin", new Object[0]), (Integer) parameter.getCustomParam("totalCount")));
        Label labSuccess = this.getControl("labsuccess");
        labSuccess.setText(String.format(Locale.ROOT, ResManager.loadKDString("%s个薪酬项目可直接删除", "CalRuleDeleteConfirmPlugin_1", "swc-hsas-formplugin", new Object[0]), (Integer) parameter.getCustomParam("successNum")));
        Label labFormula = this.getControl("labformula");
        labFormula.setText(String.format(Locale.ROOT, ResManager.loadKDString("%s个薪酬项目被其他薪酬项目的公式依赖，是否同时删除", "CalRuleDeleteConfirmPlugin_2", "swc-hsas-formplugin", new Object[0]), (Integer) parameter.getCustomParam("formulaWarningNum")));
        Label labGroup = this.getControl("labgroup");
        labGroup.setText(String.format(Locale.ROOT, ResManager.loadKDString("%s个薪酬项目已在计算步骤中，是否同时删除", "CalRuleDeleteConfirmPlugin_3", "swc-hsas-formplugin", new Object[0]), (Integer) parameter.getCustomParam("groupWarningNum")));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (KEY_BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            // The opener reads the returned map by these two camel-cased keys, whose values are
            // taken directly from the two boolean fields.
            Map<String, Boolean> returnData = new HashMap<>(2);
            returnData.put("isFormulaDependSItem", (Boolean) this.getModel().getValue("isformuladependsitem"));
            returnData.put("isCalItemGroupSItem", (Boolean) this.getModel().getValue("iscalitemgroupsitem"));
            // The data is set before close so that the parent's close callback can receive it.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
