/*
 * Confirmation dialog whose OK button returns an opkey of "btnok" and the ismanuallymodify value
 * to the parent, then closes. When the caller set isFromBankCard to true, it also returns the
 * caller's calPersonIdList unchanged.
 */
package kd.swc.hsas.formplugin.web.file.subpage.paysetting;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 更新发放设置确认弹窗：确定时返回按钮标识（opkey）与是否更新手工修改的发放设置（ismanuallymodify）；
 * 从银行卡界面打开时（isFromBankCard）一并返回传入的人员（calPersonIdList）
 */
public class PaySettingConfirmPlugin extends AbstractFormPlugin {
    private static final String KEY_BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (KEY_BTNOK.equals(((Control) evt.getSource()).getKey())) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            // Only the OK button is handled, so opkey is always "btnok" whenever data is returned.
            Map<String, Object> returnData = new HashMap<>(3);
            returnData.put("opkey", KEY_BTNOK);
            returnData.put("ismanuallymodify", this.getModel().getValue("ismanuallymodify"));
            // An absent or non-Boolean isFromBankCard flag counts as false, and the person list is
            // left out.
            if (Boolean.TRUE.equals(showParameter.getCustomParam("isFromBankCard"))) {
                returnData.put("calPersonIdList", showParameter.getCustomParam("calPersonIdList"));
            }
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
