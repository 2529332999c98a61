/*
 * Dialog for entering an invalidation reason: a successful OK returns the "largereason" value to
 * the parent as "reason", with "isOk" set to true, then closes.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankoffer;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.swc.hsas.formplugin.web.AbstractDyFormPlugin;

/**
 * description: 银行报盘失效原因录入
 **/
public class BankOfferInvalidEdit extends AbstractDyFormPlugin {

    /**
     * 确定
     */
    private static final String BTN_OK = "donothing_ok";


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Any other operation, or a failed OK, leaves the dialog open and returns nothing. The
        // parent's close callback reads the "isOk" and "reason" keys, so those names must stay in
        // step with it.
        if (BTN_OK.equals(operateKey) && args.getOperationResult().isSuccess()) {
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("isOk", Boolean.TRUE);
            returnData.put("reason", this.getModel().getValue("largereason"));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

}
