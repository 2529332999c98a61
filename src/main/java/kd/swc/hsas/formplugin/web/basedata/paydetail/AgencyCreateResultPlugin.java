package kd.swc.hsas.formplugin.web.basedata.paydetail;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 生成代发单结果弹窗：展示发放明细列表传入的结果（title）与错误信息（errorMsg），查看代发单时返回showBill
 */
public class AgencyCreateResultPlugin extends AbstractFormPlugin {
    private static final String BTN_VIEW_BILL = "btnviewbill";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_VIEW_BILL);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Label title = this.getView().getControl("title");
        title.setText((String) showParameter.getCustomParam("title"));
        Html errorMsg = this.getView().getControl("errormsg");
        errorMsg.setConent((String) showParameter.getCustomParam("errorMsg"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_VIEW_BILL.equals(((Control) evt.getSource()).getKey())) {
            Map<String, Boolean> returnData = new HashMap<>(1);
            returnData.put("showBill", Boolean.TRUE);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
