/*
 * Confirmation popup for a changed report scheme: OK returns showdetail to the parent and closes,
 * and no other control returns data.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 审批单模板报表方案变更确认弹窗：点击确定返回父页面查看变更详情
 */
public class ApproveSchemeConfirmPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            Map<String, Object> returnData = new HashMap<>(1);
            // The key and the value are the same text, and this is the only entry returned.
            returnData.put("showdetail", "showdetail");
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
