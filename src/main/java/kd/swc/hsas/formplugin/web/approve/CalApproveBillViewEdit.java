/*
 * Bill plugin for viewing an approval bill. When opened with a non-empty "ispreview" custom
 * parameter, it turns the form into a read-only preview. That means hiding the side panel, toolbar
 * buttons and header parts, expanding the base-info and overview panels, and cleaning up the bill
 * number. When such a preview page is released, the temporary approval bill whose id came in the
 * "pkId" custom parameter is deleted. Its item account rows are deleted along with it.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.container.Container;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.ObjectUtils;

public class CalApproveBillViewEdit  extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject eventObject) {
        String ispreview = (String) getView().getFormShowParameter().getCustomParam("ispreview");
        if(StringUtils.isNotEmpty(ispreview)) {
            //预览时隐藏分割面板区域
            SplitContainer panel = (SplitContainer)getView().getControl("splitcontainerap");
            // The right side of the split container is hidden in preview.
            panel.hidePanel(SplitDirection.right, true);
            getView().setVisible(false, "bar_modify","bar_save","bar_changetpl","bar_submit","bar_viewflowchart");
            getView().setVisible(false, "advconap");
            getView().setEnable(false, "billname");
            getView().setVisible(false, "headpanelview");
            getView().setVisible(false, "billno");
            getView().setEnable(false, "description");

            //表头、概览面板需要展开
            Container baseInfoPanel = (Container) this.getView().getControl("flexpanelap71");
            baseInfoPanel.setCollapse(false);
            Container overallViewPanel = (Container) this.getView().getControl("overallview");
            overallViewPanel.setCollapse(false);
            // Marking the model unchanged before and after the programmatic edits below keeps them
            // from being treated as user changes when the page closes.
            this.getView().getModel().setDataChanged(false);
            //编号移除前缀PREVIEW_
            this.getModel().setValue("billno", SWCStringUtils.split((String) this.getModel().getValue("billno"), "PREVIEW_")[1]);
            //设置查看模板id
            this.getModel().setValue("approvebilltplv", this.getModel().getValue("approvebilltpl"));
            this.getModel().setDataChanged(false);
        }
    }
    @Override
    public void pageRelease(EventObject event){
        super.pageRelease(event);
        Long pkId = (Long) getView().getFormShowParameter().getCustomParam("pkId");
        String ispreview = (String) getView().getFormShowParameter().getCustomParam("ispreview");
        // Cleanup runs only for preview pages that were given a pkId.
        if(StringUtils.isNotEmpty(ispreview) && ObjectUtils.isNotEmpty(pkId)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
            helper.deleteOne(pkId);
            // The same helper is reused by switching its entity; it then removes item account rows
            // whose approvebill is the deleted bill.
            helper.setEntityName("hsas_itemaccount");
            helper.deleteByFilter(new QFilter("approvebill", "=", pkId).toArray());
        }
    }
}
