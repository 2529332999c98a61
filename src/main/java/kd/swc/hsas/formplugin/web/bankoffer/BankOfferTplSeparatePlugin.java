/*
 * Separator dialog for a bank offer template: OK returns isOk true and the current separate value
 * to the parent, then closes.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 报盘模板自定义分隔符弹窗：确定时将输入的分隔符（separate）返回给报盘模板
 */
public class BankOfferTplSeparatePlugin extends AbstractFormPlugin {
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put("isOk", Boolean.TRUE);
            // The value is returned as the model holds it, with no trimming or checks.
            returnData.put("separate", this.getModel().getValue("separate"));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
