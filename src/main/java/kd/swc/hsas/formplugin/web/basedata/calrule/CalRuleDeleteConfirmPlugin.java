package kd.swc.hsas.formplugin.web.basedata.calrule;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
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
    public void click(EventObject evt) {
        super.click(evt);
        if (KEY_BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            Map<String, Boolean> returnData = new HashMap<>(2);
            returnData.put("isFormulaDependSItem", (Boolean) this.getModel().getValue("isformuladependsitem"));
            returnData.put("isCalItemGroupSItem", (Boolean) this.getModel().getValue("iscalitemgroupsitem"));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
