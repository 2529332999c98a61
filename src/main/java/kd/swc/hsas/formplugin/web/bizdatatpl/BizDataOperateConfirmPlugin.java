/*
 * Shows a confirmation dialog for bulk operations on business data and returns the user's answer
 * to the view that opened it. The opener passes an "operate" key, plus record counts for some
 * keys, as custom parameters of the form show parameter; both afterBindData and afterDoOperation
 * read that same key. On display, afterBindData chooses which panels are visible and, for the
 * reject, abandon and updateBsledConfirm keys, builds an HTML summary of how many selected records
 * can or cannot be processed. When the ok operation runs, afterDoOperation checks the inputs that
 * key needs, then sends a string map to the parent and closes the dialog.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.TextEdit;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class BizDataOperateConfirmPlugin extends SWCDataBaseEdit {
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        // Runs the security-flag check on the open arguments first, then lets the base class
        // finish opening the form.
        SWCSecurityServiceHelper.checkSwcSecurityFlag(args);
        super.preOpenForm(args);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String operate = (String)parameter.getCustomParam("operate");

        // flexpanelap2 starts hidden for every key; only the updateBsed branch shows it again.
        this.getView().setVisible(false, new String[]{"flexpanelap2"});
        // "updatebsled" is a separate key from "updateBsledConfirm". For "updatebsled" the summary
        // panel flexpanelap is hidden and the date-input panel flexpanelap1 stays visible. Every
        // other key hides flexpanelap1 instead.
        if (SWCStringUtils.equals("updatebsled", operate)) {
            this.getView().setVisible(false, new String[]{"flexpanelap"});
        } else {
            this.getView().setVisible(false, new String[]{"flexpanelap1"});
            // These Integer parameters are unboxed in the subtractions and in the hpdiCount
            // comparison below. The opener must therefore supply totalCount, the matching branch
            // count and, for abandon, hpdiCount.
            Integer totalCount = (Integer)parameter.getCustomParam("totalCount");
            Integer hpdiCount = (Integer)parameter.getCustomParam("hpdiCount");
            Html html = (Html)this.getView().getControl("msg");
            StringBuilder desc = new StringBuilder();
            // Reject shows the reason field and gives it a reject caption. The summary splits the
            // selection into rejectable and non-rejectable records; the red text lists the
            // conditions that block a reject.
            if (SWCStringUtils.equals(operate, "reject")) {
                this.getView().setVisible(true, new String[]{"opreason"});
                TextEdit opreasonEdit = (TextEdit)this.getControl("opreason");
                opreasonEdit.setCaption(new LocaleString(ResManager.loadKDString("驳回说明", "BizDataOperateConfirmPlugin_22", "swc-hsas-formplugin", new Object[0])));
                Integer rejectCount = (Integer)parameter.getCustomParam("rejectCount");
                StringBuilder msgBulider = new StringBuilder();
                msgBulider.append("<div style='margin-top:22px;'>");
                msgBulider.append("<span style='font-size:12px;color:#666666;'>");
                msgBulider.append(ResManager.loadKDString("共选择", "BizDataOperateConfirmPlugin_14", "swc-hsas-formplugin", new Object[0]));
                msgBulider.append("<span style='font-size:12px;color:#666666;font-weight:bold;margin-left:2px;margin-right:2px;'>");
                msgBulider.append(totalCount);
                msgBulider.append("</span>");
                msgBulider.append("<span style='font-size:12px;color:#666666;'>");
                msgBulider.append(ResManager.loadKDString("条业务数据操作驳回，其中：", "BizDataOperateConfirmPlugin_6", "swc-hsas-formplugin", new Object[0]));
                msgBulider.append("</span><br/><br/>");
                msgBulider.append("<span style='font-size:14px;color:#1BA854;font-weight:bold;margin-right:2px;'>");
                // Green figure: records that can be rejected, as counted by the opener.
                msgBulider.append(rejectCount);
                msgBulider.append("</span>");
                msgBulider.append("<span style='font-size:14px;color:#212121;'>");
                msgBulider.append(ResManager.loadKDString("条可操作驳回", "BizDataOperateConfirmPlugin_7", "swc-hsas-formplugin", new Object[0]));
                msgBulider.append("</span><br/><br/>");
                msgBulider.append("<div>");
                msgBulider.append("<span style='font-size:14px;color:#FB2323;font-weight:bold;margin-right:2px;'>");
                // Records that cannot be rejected, derived rather than passed in. For example,
                // totalCount 10 and rejectCount 7 display 7 in green and 3 in red.
                msgBulider.append(totalCount - rejectCount);
                msgBulider.append("</span>");
                msgBulider.append("<span style='font-size:14px;color:#212121;'>");
                msgBulider.append(ResManager.loadKDString("条不可驳回（数据来源≠“前端提报”，或使用次数>0，或数据状态=废弃，不可驳回）", "BizDataOperateConfirmPlugin_8", "swc-hsas-formplugin", new Object[0]));
                msgBulider.append("</span><br/>");
                msgBulider.append("</div>");
                // A dashed top border separates the counts from the closing question.
                msgBulider.append("<div style='border-top-width:1px;border-top-color:#D9D9D9;border-top-style:dashed;margin-top:15px;'>");
                msgBulider.append("<br/>");
                msgBulider.append("<span style='font-size:14px;color:#212121;'>");
                msgBulider.append(ResManager.loadKDString("确认继续吗？", "BizDataOperateConfirmPlugin_17", "swc-hsas-formplugin", new Object[0]));
                msgBulider.append("</span>");
                msgBulider.append("</div>");
                msgBulider.append("</div>");
                desc.append(msgBulider);
            } else if (SWCStringUtils.equals(operate, "abandon")) {
                TextEdit opreasonEdit = (TextEdit)this.getControl("opreason");
                opreasonEdit.setCaption(new LocaleString(ResManager.loadKDString("废弃说明", "BizDataOperateConfirmPlugin_23", "swc-hsas-formplugin", new Object[0])));
                Integer abandonCount = (Integer)parameter.getCustomParam("abandonCount");
                StringBuilder msgBulider = new StringBuilder();
                msgBulider.append("<div style='margin-top:22px;'>");
                msgBulider.append("<span style='font-size:12px;color:#666666;'>");
                msgBulider.append(ResManager.loadKDString("共选择", "BizDataOperateConfirmPlugin_14", "swc-hsas-formplugin", new Object[0]));
                msgBulider.append("<span style='font-size:12px;color:#666666;font-weight:bold;margin-left:2px;margin-right:2px;'>");
                msgBulider.append(totalCount);
                msgBulider.append("</span>");
                msgBulider.append("<span style='font-size:12px;color:#666666;'>");
                msgBulider.append(ResManager.loadKDString("条业务数据操作废弃，其中：", "BizDataOperateConfirmPlugin_10", "swc-hsas-formplugin", new Object[0]));
                msgBulider.append("</span><br/><br/>");
                msgBulider.append("<span style='font-size:14px;color:#1BA854;font-weight:bold;margin-right:2px;'>");
                msgBulider.append(abandonCount);
                msgBulider.append("</span>");
                msgBulider.append("<span style='font-size:14px;color:#212121;'>");
                msgBulider.append(ResManager.loadKDString("条可操作废弃", "BizDataOperateConfirmPlugin_11", "swc-hsas-formplugin", new Object[0]));
                msgBulider.append("</span><br/><br/>");
                msgBulider.append("<div>");
                msgBulider.append("<span style='font-size:14px;color:#FB2323;font-weight:bold;margin-right:2px;'>");
                // Same derivation as for reject: with totalCount 5 and abandonCount 5, the red
                // figure is 0.
                msgBulider.append(totalCount - abandonCount);
                msgBulider.append("</span>");
                msgBulider.append("<span style='font-size:14px;color:#212121;'>");
                msgBulider.append(ResManager.loadKDString("条不可废弃（数据状态≠已审核，不可废弃）", "BizDataOperateConfirmPlugin_12", "swc-hsas-formplugin", new Object[0]));
                msgBulider.append("</span><br/>");
                msgBulider.append("</div>");
                msgBulider.append("<div style='border-top-width:1px;border-top-color:#D9D9D9;border-top-style:dashed;margin-top:15px;'>");
                msgBulider.append("<br/>");
                msgBulider.append("<span style='font-size:14px;color:#212121;'>");
                // When hpdiCount is above zero, the closing question warns that abandoning
                // front-end-submitted data also abandons it on the submission side. Otherwise the
                // plain "continue?" prompt is shown.
                if (hpdiCount > 0) {
                    msgBulider.append(ResManager.loadKDString("若是前端提报的业务数据，操作废弃会同步废弃提报侧的业务数据，是否继续？", "BizDataOperateConfirmPlugin_27", "swc-hsas-formplugin", new Object[0]));
                } else {
                    msgBulider.append(ResManager.loadKDString("确认继续吗？", "BizDataOperateConfirmPlugin_17", "swc-hsas-formplugin", new Object[0]));
                }
                msgBulider.append("</span>");
                msgBulider.append("</div>");
                msgBulider.append("</div>");
                desc.append(msgBulider);
            } else if (SWCStringUtils.equals(operate, "updateBsledConfirm")) {
                this.getView().setVisible(false, new String[]{"opreason"});
                Integer updateCount = (Integer)parameter.getCustomParam("updateCount");
                StringBuilder msgBulider = new StringBuilder();
                msgBulider.append("<div style='margin-top:20px;'>");
                msgBulider.append("<span style='font-size:12px;color:#666666;'>");
                msgBulider.append(ResManager.loadKDString("共选择", "BizDataOperateConfirmPlugin_14", "swc-hsas-formplugin", new Object[0]));
                msgBulider.append("</span>");
                msgBulider.append("<span style='font-size:12px;color:#666666;font-weight:bold;margin-left:2px;margin-right:2px;'>");
                msgBulider.append(totalCount);
                msgBulider.append("</span>");
                msgBulider.append("<span style='font-size:12px;color:#666666;'>");
                msgBulider.append(ResManager.loadKDString("条业务数据操作更新失效日期，其中：", "BizDataOperateConfirmPlugin_21", "swc-hsas-formplugin", new Object[0]));
                msgBulider.append("</span><br/><br/>");
                msgBulider.append("<span style='font-size:14px;color:#1BA854;font-weight:bold;margin-right:2px;'>");
                msgBulider.append(updateCount);
                msgBulider.append("</span>");
                msgBulider.append("<span style='font-size:14px;color:#212121;'>");
                msgBulider.append(ResManager.loadKDString("条可更新", "BizDataOperateConfirmPlugin_15", "swc-hsas-formplugin", new Object[0]));
                msgBulider.append("</span><br/><br/>");
                msgBulider.append("<div>");
                msgBulider.append("<span style='font-size:14px;color:#FB2323;font-weight:bold;margin-right:2px;'>");
                // With totalCount 8 and updateCount 6, the red figure is 2.
                msgBulider.append(totalCount - updateCount);
                msgBulider.append("</span>");
                msgBulider.append("<span style='font-size:14px;color:#212121;'>");
                msgBulider.append(ResManager.loadKDString("条不可更新（失效日期早于生效日期 或 更新后与已有数据重叠，不可更新）", "BizDataOperateConfirmPlugin_16", "swc-hsas-formplugin", new Object[0]));
                msgBulider.append("</span><br/>");
                msgBulider.append("</div>");
                msgBulider.append("<div style='border-top-width:1px;border-top-color:#D9D9D9;border-top-style:dashed;margin-top:15px;'>");
                msgBulider.append("<br/>");
                msgBulider.append("<span style='font-size:14px;color:#212121;'>");
                msgBulider.append(ResManager.loadKDString("确认继续吗？", "BizDataOperateConfirmPlugin_17", "swc-hsas-formplugin", new Object[0]));
                msgBulider.append("</span>");
                msgBulider.append("</div>");
                msgBulider.append("</div>");
                desc.append(msgBulider);
            } else if (SWCStringUtils.equals(operate, "updateBsed")) {
                this.getView().setVisible(false, new String[]{"flexpanelap"});
                this.getView().setVisible(false, new String[]{"flexpanelap1"});
                this.getView().setVisible(true, new String[]{"flexpanelap2"});
            }

            // Runs for every key except "updatebsled" and replaces any earlier content of the msg
            // control.
            html.setConent(desc.toString());
        }
    }

    /**
     * Handles the dialog's buttons. Only "donothing_ok" validates input and fills the result. Any
     * other operation key skips that block and still sends an empty map and closes, which lets the
     * parent tell ok apart from other exits.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String operate = (String)parameter.getCustomParam("operate");
        // Holds at most three string entries; the parent reads "operate" to detect ok.
        Map<String, String> resultMap = new HashMap(2);
        if ("donothing_ok".equals(operateKey)) {
            if (SWCStringUtils.equals("updatebsled", operate)) {
                Date updatebsled = (Date)this.getModel().getValue("updatebsled");
                // Checks run in a fixed order: date present, description non-empty, description at
                // most 800 characters. Each failure shows a tip and returns before
                // returnDataToParent and close, so the dialog stays open for correction.
                if (SWCObjectUtils.isEmpty(updatebsled)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“更新失效日期”。", "BizDataOperateConfirmPlugin_3", "swc-hsas-formplugin", new Object[0]));
                    return;
                }

                String descriptionbsled = (String)this.getModel().getValue("descriptionbsled");
                if (SWCStringUtils.isEmpty(descriptionbsled)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“更新说明”。", "BizDataOperateConfirmPlugin_25", "swc-hsas-formplugin", new Object[0]));
                    return;
                }

                // The limit is inclusive: an 800-character description passes, an 801-character
                // one is refused.
                if (descriptionbsled.length() > 800) {
                    this.getView().showTipNotification(ResManager.loadKDString("更新说明不能超过800字符。", "BizDataOperateConfirmPlugin_26", "swc-hsas-formplugin", new Object[0]));
                    return;
                }

                resultMap.put("operate", "ok");
                // The date is sent as a yyyy-MM-dd string rather than a Date, so the parent has to
                // parse it back.
                resultMap.put("updatebsled", SWCDateTimeUtils.format(updatebsled, "yyyy-MM-dd"));
                resultMap.put("descriptionbsled", descriptionbsled);
            } else if (SWCStringUtils.equals("updateBsledConfirm", operate)) {
                resultMap.put("operate", "ok");
            } else if (SWCStringUtils.equals("updateBsed", operate)) {
                // The model field is "updatebsed", and the same name is used as the result key.
                // The description comes from the "description" field, not "descriptionbsled".
                Date updateBsed = (Date)this.getModel().getValue("updatebsed");
                if (SWCObjectUtils.isEmpty(updateBsed)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“更新生效日期”。", "BizDataOperateConfirmPlugin_24", "swc-hsas-formplugin", new Object[0]));
                    return;
                }

                String description = (String)this.getModel().getValue("description");
                if (SWCStringUtils.isEmpty(description)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“更新说明”。", "BizDataOperateConfirmPlugin_25", "swc-hsas-formplugin", new Object[0]));
                    return;
                }

                if (description.length() > 800) {
                    this.getView().showTipNotification(ResManager.loadKDString("更新说明不能超过800字符。", "BizDataOperateConfirmPlugin_26", "swc-hsas-formplugin", new Object[0]));
                    return;
                }

                resultMap.put("operate", "ok");
                resultMap.put("updatebsed", SWCDateTimeUtils.format(updateBsed, "yyyy-MM-dd"));
                resultMap.put("description", description);
            } else {
                String opreason = (String)this.getModel().getValue("opreason");
                // The entries are put before the checks, but a failed check returns before the map
                // is sent, so the parent never receives a partial result.
                resultMap.put("operate", "ok");
                resultMap.put("opreason", opreason);
                if (SWCStringUtils.isEmpty(opreason)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写异常说明。", "BizDataOperateConfirmPlugin_4", "swc-hsas-formplugin", new Object[0]));
                    return;
                }

                if (opreason.length() > 800) {
                    this.getView().showTipNotification(ResManager.loadKDString("异常说明不能超过800字符。", "BizDataOperateConfirmPlugin_5", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
            }
        }

        // The data is handed to the parent before the view closes; on ok paths this is reached
        // only after every check for the key has passed.
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }
}
