/*
 * Result dialog. After binding, it shows the title and error HTML passed by the opener. It then
 * either hides the failure entry, or fills it with one row per failure message when hasMore is
 * true. The view-bill button returns showBill set to true to the opener and closes the dialog.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 生成代发单结果弹窗：展示发放明细列表传入的结果（title）与前5条错误信息（errorMsg），错误多于5条（hasMore）时列出全部错误（failList），
 * 查看代发单时返回showBill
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
        Boolean hasMore = (Boolean) showParameter.getCustomParam("hasMore");
        // A missing hasMore counts as false, and the entry is hidden rather than shown empty.
        if (hasMore == null || !hasMore) {
            this.getView().setVisible(Boolean.FALSE, "failentry");
            return;
        }
        // When hasMore is true, the opener must also pass failList as a list of strings; the loop
        // reads it without a null check.
        List<String> failList = (List<String>) showParameter.getCustomParam("failList");
        for (String fail : failList) {
            // createNewEntryRow returns the new row's index, which setValue uses to write the
            // message into that row.
            int row = this.getModel().createNewEntryRow("failentry");
            this.getModel().setValue("failinfo", fail, row);
        }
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
