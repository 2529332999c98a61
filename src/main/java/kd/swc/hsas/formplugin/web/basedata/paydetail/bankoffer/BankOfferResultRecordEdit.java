/*
 * Dialog for entering a bank offer result: a successful OK returns the "largeresult" value to the
 * parent as "result", with "isOk" set to true, then closes.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankoffer;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.swc.hsas.formplugin.web.AbstractDyFormPlugin;

/**
 * Description 银行报盘结果记录录入。
 */
public class BankOfferResultRecordEdit extends AbstractDyFormPlugin {

    /**
     * 确定按钮
     */
    private static final String BTN_OK = "donothing_ok";


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Any other operation, or a failed OK, keeps the dialog open with nothing returned. The
        // parent's close callback reads "isOk" and "result", so those keys must match it.
        if (BTN_OK.equals(operateKey) && args.getOperationResult().isSuccess()) {
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("isOk", Boolean.TRUE);
            returnData.put("result", this.getModel().getValue("largeresult"));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }


}
