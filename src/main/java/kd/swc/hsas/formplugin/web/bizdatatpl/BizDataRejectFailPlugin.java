/*
 * Reject-result dialog. Before binding, it fills the reject info label and the error HTML from
 * custom parameters. It then either hides the failure entry, or adds one entry row per failList
 * message when hasMore is true.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 业务数据驳回部分失败时的结果弹框：驳回结果与前5条失败信息，失败多于5条时列出全部失败信息
 */
public class BizDataRejectFailPlugin extends AbstractFormPlugin {

    private static final String KEY_FAILENTRY = "failentry";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 驳回结果
        Label rejectInfo = this.getView().getControl("rejectinfo");
        rejectInfo.setText((String) parameter.getCustomParam("rejectInfo"));
        // 前5条失败信息
        Html errorMsg = this.getView().getControl("errormsg");
        errorMsg.setConent((String) parameter.getCustomParam("errorMsg"));
        // 更多失败信息
        Boolean hasMore = (Boolean) parameter.getCustomParam("hasMore");
        // A missing hasMore is treated as false, so the entry is hidden.
        if (hasMore == null || !hasMore) {
            this.getView().setVisible(Boolean.FALSE, KEY_FAILENTRY);
            return;
        }
        // failList must accompany hasMore=true; each string becomes one failinfo row, whose index
        // comes from createNewEntryRow.
        List<String> failList = (List<String>) parameter.getCustomParam("failList");
        for (String fail : failList) {
            int row = this.getModel().createNewEntryRow(KEY_FAILENTRY);
            this.getModel().setValue("failinfo", fail, row);
        }
    }
}
