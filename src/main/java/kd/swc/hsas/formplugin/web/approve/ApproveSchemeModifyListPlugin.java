/*
 * Shows the user's unsolved approval-scheme change messages as a multi-select list embedded in
 * this page, and lets the user either ignore or process the selected ones. Before data binds,
 * `dealSchemeModify` opens the embedded list and stores its page id in the page cache;
 * `getListSelectedRows` later reads that id to find the list's selection. The "ignoremodify" and
 * "dealmodify" operations first pass the same permission check. Ignoring asks for confirmation and
 * then marks the selected messages solved. Processing opens a modal form, and its close callback
 * refreshes. After either path, the page closes if no unsolved messages remain; otherwise the
 * embedded list is shown again.
 */
package kd.swc.hsas.formplugin.web.approve;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.approve.ApproveBillTplService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class ApproveSchemeModifyListPlugin extends AbstractListPlugin {

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // Runs on every bind, so the cached page id always points at the most recently opened
        // embedded list.
        dealSchemeModify();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "ignoremodify":
                // Both operations check the same permission; a denied check cancels the operation
                // and shows the message both as a notification and as the cancel message.
                if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_approvebilltpl", "4715a0df000000ac")) {
                    String msg = ResManager.loadKDString("无“薪资审批单模板”的“修改”权限，请联系管理员。",
                        "CalApproveBillTplTips_57", "swc-hsas-formplugin");
                    this.getView().showErrorNotification(msg);
                    args.setCancel(true);
                    args.setCancelMessage(msg);
                } else {
                    // Nothing is changed here yet: ignoreModify only asks for confirmation, and
                    // the update happens in confirmCallBack.
                    ignoreModify();
                }
                break;
            case "dealmodify":
                if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_approvebilltpl", "4715a0df000000ac")) {
                    String msg = ResManager.loadKDString("无“薪资审批单模板”的“修改”权限，请联系管理员。",
                        "CalApproveBillTplTips_57", "swc-hsas-formplugin");
                    this.getView().showErrorNotification(msg);
                    args.setCancel(true);
                    args.setCancelMessage(msg);
                } else {
                    dealModify();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String key = event.getCallBackId();
        switch (key) {
            case "ignoreConfirm":
                // Only a Yes result marks messages; any other answer leaves the selection and the
                // list as they were.
                if (event.getResult() == MessageBoxResult.Yes) {
                    ignoreConfirm();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Null return data means the modal closed without returning anything, so no refresh
        // happens.
        Map<String, String> returnData = (Map<String, String>) event.getReturnData();
        if (returnData == null) {
            return;
        }
        String actionId = event.getActionId();
        switch (actionId) {
            // Matches the action id given to the CloseCallBack in dealModify.
            case "hsas_approveschememodify":
                dealModifyClose(returnData);
                break;
            default:
                break;
        }
    }

    /**
     * 处理“处理更新”弹窗关闭后的返回结果
     * 
     * @param returnData 弹窗返回数据
     */
    private void dealModifyClose(Map<String, String> returnData) {
        String dealModify = returnData.get("dealmodify");
        // Only the literal string "true" counts; a missing key or any other value leaves the list
        // untouched.
        if (!"true".equals(dealModify)) {
            return;
        }
        // If nothing unsolved remains, the page is already closed by the check, and re-showing the
        // list would open it into a closed view.
        if (isCloseCurrentPage()) {
            return;
        }
        dealSchemeModify();
    }

    /**
     * 忽略更新消息
     */
    private void ignoreConfirm() {
        // One timestamp is taken up front so every message updated in this batch gets the same
        // modify time.
        Date modifyTime = new Date();

        ListSelectedRowCollection listSelectedRows = this.getListSelectedRows();
        List<Long> approveSchemeMsgIds = new ArrayList<>(10);
        for (ListSelectedRow selectedRow : listSelectedRows) {
            // The embedded list is over hsas_approveschememsg, so its primary keys are message
            // ids.
            approveSchemeMsgIds.add((Long) selectedRow.getPrimaryKeyValue());
        }
        // 将更新消息标记为已处理
        SWCDataServiceHelper approveSchemeMsgHelper =
            new SWCDataServiceHelper("hsas_approveschememsg");
        QFilter filter = new QFilter("id", "in", approveSchemeMsgIds);
        // The template filter is applied again, so a selected id that falls outside it is simply
        // not returned and not updated.
        QFilter msgFilter = ApproveBillTplService.packageTplFilterForSchemeMsg();
        DynamicObject[] approveSchemeMsgArr = approveSchemeMsgHelper
            .query("id,issolved,modifytime", new QFilter[] {filter, msgFilter});
        for (DynamicObject approveSchemeMsgDy : approveSchemeMsgArr) {
            approveSchemeMsgDy.set("issolved", Boolean.TRUE);
            approveSchemeMsgDy.set("modifytime", modifyTime);
        }
        // All matched messages are saved in a single update call; an empty selection would already
        // have been stopped in ignoreModify.
        approveSchemeMsgHelper.update(approveSchemeMsgArr);

        if (isCloseCurrentPage()) {
            return;
        }
        dealSchemeModify();
    }

    /**
     * 展示未处理的方案更新信息列表
     */
    private void dealSchemeModify() {

        ListShowParameter listShowParameter = new ListShowParameter();
        // Opened inside the "flexpanelap" container rather than as a popup, so the list becomes
        // part of this page.
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("flexpanelap");
        listShowParameter.setBillFormId("hsas_approveschememsg");
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setLookUp(false);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setShowTitle(false);
        // These are the same two filters that isCloseCurrentPage uses, so the list shows exactly
        // the messages that keep the page open.
        QFilter solvedFilter = new QFilter("issolved", "=", Boolean.FALSE);
        QFilter tplFilter = ApproveBillTplService.packageTplFilterForSchemeMsg();
        listShowParameter.getListFilterParameter()
            .setQFilters(Lists.newArrayList(tplFilter, solvedFilter));
        // The page id is read before showForm and cached; without it, getListSelectedRows could
        // not find the embedded list's view.
        String calTableApprovePageId = listShowParameter.getPageId();
        this.getView().getPageCache().put("approveSchemeMsgPageId", calTableApprovePageId);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("780px");
        styleCss.setHeight("466px");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.setParentPageId(this.getView().getPageId());
        this.getView().showForm(listShowParameter);
    }

    /**
     * 判断是否需要关闭弹窗页面
     * 
     * @return true-关闭页面，false-不关闭页面
     */
    private boolean isCloseCurrentPage() {
        // 获取未处理的变动信息
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approveschememsg");
        QFilter solvedFilter = new QFilter("issolved", "=", Boolean.FALSE);
        QFilter tplFilter = ApproveBillTplService.packageTplFilterForSchemeMsg();
        DynamicObject[] approveSchemeMsgArr = helper.query("id, issolved",
            new QFilter[] {solvedFilter, tplFilter});
        // An empty result closes the whole view and returns true; callers must then return instead
        // of re-showing the list.
        if (ArrayUtils.isEmpty(approveSchemeMsgArr)) {
            this.getView().close();
            return true;
        }
        return false;
    }

    /**
     * 执行忽略更新信息操作：只有选中记录才能执行忽略更新操作。
     */
    private void ignoreModify() {

        ListSelectedRowCollection listSelectedRows = this.getListSelectedRows();
        // An empty selection only shows a tip, so no confirmation dialog appears.
        if (CollectionUtils.isEmpty(listSelectedRows)) {
            // 请选择要执行的数据。
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                "CalApproveBillTplTips_46", "swc-hsas-formplugin"));
            return;
        }
        // 忽略后，本次更新信息将不再出现在更新详情中。是否继续？
        this.getView().showConfirm(
            ResManager.loadKDString("忽略后，本次更新信息将不再出现在更新详情中。是否继续？",
                "CalApproveBillTplTips_45", "swc-hsas-formplugin"),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ignoreConfirm"));
    }

    /**
     * 执行处理更新操作：只有选中记录才能执行“处理更新”操作。
     */
    private void dealModify() {

        ListSelectedRowCollection listSelectedRows = this.getListSelectedRows();
        if (CollectionUtils.isEmpty(listSelectedRows)) {
            // 请选择要执行的数据。
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                "CalApproveBillTplTips_46", "swc-hsas-formplugin"));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_approvedealscheme");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "hsas_approveschememodify" routes the modal's return data to
        // closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_approveschememodify"));
        this.getView().showForm(showParameter);
    }

    private ListSelectedRowCollection getListSelectedRows() {
        String approveSchemeMsgPageId = this.getView().getPageCache().get("approveSchemeMsgPageId");
        // Finds the embedded list's child view by the page id that dealSchemeModify cached; the
        // cast assumes that view is a list.
        IFormView view = this.getView().getView(approveSchemeMsgPageId);
        IListView listView = (IListView) view;
        return listView.getSelectedRows();
    }
}
