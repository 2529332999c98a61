/*
 * Mirrors the bill's header values into a summary area. billno, billname and createtime are copied
 * into summary fields, and billno also becomes the QR code URL. The org and creator names go into
 * labels, with "-" when either is absent. The refresh runs after data binding and again after any
 * successful save, save-and-new, submit, unsubmit, audit or unaudit.
 */
package kd.swc.hsas.formplugin.web.agencypay;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.events.AfterDoOperationEventArgs;

public class AgencyPaySummaryEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 更新二维码和摘要
        this.updateSummary();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String key = args.getOperateKey();
        switch (key) {
            case "save":
            case "saveandnew":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                // Refreshes only when a result exists and reports success; a failed operation
                // leaves the summary as it was.
                if(args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                    // 更新二维码和摘要
                    this.updateSummary();
                }
                break;
        }
    }

    // 更新二维码和摘要
    private void updateSummary() {
        IDataModel model = this.getModel();

        // 主页
        Object summaryName = model.getValue("billname");
        Object summaryBillNo = model.getValue("billno");
        DynamicObject summaryOrg = (DynamicObject) model.getValue("org");
        DynamicObject summaryCreator = (DynamicObject) model.getValue("creator");
        Object summaryCreatetime = model.getValue("createtime");
        // The copies are written between beginInit and endInit, so they go in as initialisation
        // rather than as ordinary field edits.
        model.beginInit();
        // 二维码url
        QRCode qrCode = this.getControl("qrcodeap");
        // The QR code carries the bill number itself, so a bill without a number gets a null URL.
        qrCode.setUrl((String) summaryBillNo);
        // 编号
        model.setValue("summarybillno", summaryBillNo);
        // 名称
        model.setValue("summaryname", summaryName);
        // 发起时间
        model.setValue("summarycreatetime", summaryCreatetime);
        model.endInit();

        // 组织
        Label labelOrg = (Label) this.getControl("summaryorg");
        // Labels are set directly rather than through the model, and fall back to "-" when no org
        // is set.
        labelOrg.setText( summaryOrg == null ? "-" : summaryOrg.getString("name"));
        // 发起人
        Label labelCreator = (Label) this.getControl("summarycreator");
        labelCreator.setText( summaryCreator == null ? "-" : summaryCreator.getString("name"));

        // 刷新布局
        this.getView().updateView("headpanelview");
        // Clears the changed flag so that these copied summary values alone never leave the bill
        // marked as modified.
        model.setDataChanged(false);
    }
}
