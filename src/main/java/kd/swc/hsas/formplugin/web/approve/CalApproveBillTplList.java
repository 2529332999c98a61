/*
 * Serves as the list plugin for payroll approval bill templates (薪资审批单模板). Before the list opens,
 * it checks query permission. It then limits the list to effective records. On first binding of a
 * normal (non-history, non-lookup) list, it tidies unresolved scheme-change messages and may pop
 * up a confirmation form. Toolbar operations open lookup lists of shared templates or a read-only
 * detail modal. Each popup's CloseCallBack action id is its form id, which closedCallBack switches
 * on. Message boxes with ids "shareCheck" and "cancelShareCheck" come back through
 * confirmCallBack. State across events lives in the page cache under "isShowComfirm",
 * "confirmPageId" and "approveSchemeMsgListPageId".
 */
package kd.swc.hsas.formplugin.web.approve;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.approve.ApproveBillTplService;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * @description： 薪资审批单模板列表插件
 */
public class CalApproveBillTplList  extends AbstractListPlugin {
    protected static final Log logger = LogFactory.getLog(CalApproveBillTplList.class);

    @Override
    public void preOpenForm (PreOpenFormEventArgs event) {
        super.preOpenForm(event);

        // The open is cancelled only when both checks fail: the explicit permission check for the
        // current user and the show parameter's own isHasRight flag. Either one being true lets
        // the list open.
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(
                RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
                "hsas_approvebilltpl", "47150e89000000ac");
        FormShowParameter showParameter = (FormShowParameter) event.getSource();
        // The event source is the same FormShowParameter held in showParameter, cast again here.
        if (!hasPerm && !((FormShowParameter) event.getSource()).isHasRight()) {
            showParameter.setListentimerElapsed(true);
            event.setCancel(true);
            String msg =
                    ResManager.loadKDString("无\"薪资审批单模板\"的\"查询\"操作权限，请联系管理员。",
                            "CalApproveBillTplList_2",
                            "swc-hsas-formplugin", new Object[0]);
            event.setCancelMessage(msg);
        }
    }

    @Override
    public void setFilter (SetFilterEvent event) {
        // Runs on every filter build, so the list only ever shows rows whose iseffect is true.
        QFilter qFilter = new QFilter("iseffect", "=", Boolean.TRUE);
        event.addCustomQFilter(qFilter);
    }

    @Override
    public void beforeBindData (EventObject event) {
        super.beforeBindData(event);
        // Runs the scheme-message check before binding; the page-cache flag inside it keeps this
        // to once per page.
        this.isShowConfirm();
    }

    @Override
    public void afterBindData (EventObject event) {
        super.afterBindData(event);
        // 隐藏确认收到变更按钮
        this.getView().setVisible(Boolean.FALSE, new String[]{"tbl_auditconfirmchange"});
    }

    /**
     * 确认变更的处理逻辑
     */
    private void isShowConfirm () {
        FormShowParameter formShowParameter;
        // History lists and lookup (F7) lists skip the whole check.
        if (!BaseDataHisHelper.isHisList(this.getView()) && !((ListShowParameter) this.getView().getFormShowParameter()).isLookUp()) {
            String isShowConfirm = this.getView().getPageCache().get("isShowComfirm");
            if ("true".equals(isShowConfirm)) {
                return;
            }

            // The flag is set before querying, so the check is not repeated on this page even when
            // no messages exist or all get auto-resolved.
            this.getView().getPageCache().put("isShowComfirm", "true");
            SWCDataServiceHelper approveMsgHelper = new SWCDataServiceHelper("hsas_approveschememsg");
            QFilter tplFilter = ApproveBillTplService.packageTplFilterForSchemeMsg();
            QFilter solvedFilter = new QFilter("issolved", "=", Boolean.FALSE);
            // Only unsolved messages that also match the template filter from
            // ApproveBillTplService are loaded. The template's scheme entries are included so they
            // can be compared below.
            DynamicObject[] approveMsgArr = approveMsgHelper.query("id,creator.id,modifytime,modifier.id,issolved,approvebilltpl.schemeentryentity,reportscheme", new QFilter[]{solvedFilter, tplFilter});
            if (null != approveMsgArr && 0 != approveMsgArr.length) {
                // One timestamp is shared by every message auto-resolved in this pass.
                Date modifyTime = new Date();
                List<DynamicObject> ignoreList = Lists.newArrayListWithExpectedSize(approveMsgArr.length);
                DynamicObject[] msgArray = approveMsgArr;
                int length = approveMsgArr.length;

                // 方案已不在模板方案分录中的消息直接标记为已处理
                for (int i = 0; i < length; ++i) {
                    DynamicObject msg = msgArray[i];
                    DynamicObject approveBillTpl = msg.getDynamicObject("approvebilltpl");
                    DynamicObjectCollection schemeEntryEntity = approveBillTpl.getDynamicObjectCollection("schemeentryentity");
                    Iterator iterator = schemeEntryEntity.iterator();

                    DynamicObject schm;
                    // Walks the template's scheme entries until one has the same reportscheme.id
                    // as the message, and keeps the message unsolved if so. Example: message
                    // scheme 5, entries 3 and 5: it stops at 5 and the message stays. With entries
                    // 3 and 4, or no entries at all, the iterator runs out and the message is
                    // marked solved and queued.
                    do {
                        if (iterator.hasNext()) {
                            schm = (DynamicObject) iterator.next();
                        } else {
                            msg.set("issolved", Boolean.TRUE);
                            msg.set("modifytime", modifyTime);
                            ignoreList.add(msg);
                            break;
                        }
                    } while (schm.getLong("reportscheme.id") != msg.getLong("reportscheme.id"));
                }

                // The auto-resolved messages are saved in one update. If every loaded message was
                // resolved this way, there is nothing left to confirm. Example: 3 loaded and 3
                // ignored returns; 3 loaded and 1 ignored goes on to show the form.
                if (!ignoreList.isEmpty()) {
                    approveMsgHelper.update(ignoreList.toArray(new DynamicObject[0]));
                    if (ignoreList.size() == approveMsgArr.length) {
                        return;
                    }
                }

                formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("hsas_approveschemecomfirm");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The action id routes the confirm form's close to showApproveSchemeMsgList via
                // closedCallBack.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "hsas_approveschemecomfirm"));
                String pageId = formShowParameter.getPageId();
                // The confirm form's page id is kept in the page cache under "confirmPageId".
                this.getView().getPageCache().put("confirmPageId", pageId);
                this.getView().showForm(formShowParameter);
            }
        }
    }

    @Override
    public void beforeDoOperation (BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        IListView listView = (IListView) this.getView();
        listView.getSelectedRows();
        ListSelectedRow currrentRow;
        switch (key) {
            // Both shared-template operations go through setListShowParam. It picks single-select
            // for referencing and multi-select for managing.
            case "referenceap"://引用审批单据共享模板
                setListShowParam("hsas_apvreferencelist");
                break;
            case "managesharedap"://管理审批单据共享模板
                setListShowParam("hsas_apveditsharelist");
                break;
            case "viewdetail":
                //弹出查看详情
                currrentRow = listView.getCurrentSelectedRowInfo();
                Long pkId = Long.valueOf(currrentRow.getPrimaryKeyValue().toString());
                BaseShowParameter formShowParameter = new BaseShowParameter();
                formShowParameter.setFormId("hsas_approvebilltpl");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setPkId(pkId);
                formShowParameter.setStatus(OperationStatus.VIEW);
                // Marks the opened template form as a detail view through the "viewdetail" custom
                // parameter.
                formShowParameter.setCustomParam("viewdetail", "viewdetail");
                this.getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        super.confirmCallBack(messageBoxClosedEvent);
        String key=messageBoxClosedEvent.getCallBackId();
        IListView listView = (IListView) this.getView();
        // Primary keys of every selected row are collected and cast directly to Long, then handed
        // to whichever share handler matches the callback id.
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        List<Long> pkIdList = new ArrayList<>(10);
        for (ListSelectedRow row : selectedRows) {
            Long pkId = (Long)row.getPrimaryKeyValue();
            pkIdList.add(pkId);
        }
        switch (key) {
            case "shareCheck":
                shareCheckClose(messageBoxClosedEvent, pkIdList);
                break;
            case "cancelShareCheck":
                cancelShareCheckClose(messageBoxClosedEvent, pkIdList);
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack (ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Map<String, Object> returnData = (Map) event.getReturnData();
        // A popup closed without return data is ignored entirely, so in that case not even the
        // refresh for the share-management list happens.
        if (returnData == null) {
            return;
        }
        String actionId = event.getActionId();
        // Action ids are the form ids passed to CloseCallBack in setListShowParam and
        // isShowConfirm.
        switch (actionId) {
            case "hsas_apvreferencelist"://引用审批单据共享模板弹窗关闭
                referenceCancelListClose(returnData);
                break;
            case "hsas_apveditsharelist":
                this.getView().invokeOperation("refresh");
                break;
            case "hsas_approveschemecomfirm":
                showApproveSchemeMsgList(returnData);
                break;
            default:
                break;
        }


    }

    private void showApproveSchemeMsgList(Map<String, Object> returnData){
        String showDetail = (String) returnData.get("showdetail");
        // The scheme modification list opens only when the confirm form returned "showdetail"
        // under that key. Its page id is cached as "approveSchemeMsgListPageId".
        if("showdetail".equals(showDetail)){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("hsas_approveschememodify");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().getPageCache().put("approveSchemeMsgListPageId", formShowParameter.getPageId());
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 确认取消共享的处理逻辑
     */
    private void cancelShareCheckClose(MessageBoxClosedEvent messageBoxClosedEvent, List<Long> pkIdList){
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // setShareScheme returns how many selected templates were not shared. The success
            // count is the selection size minus that. Example: 5 selected with 2 not shared gives
            // the result form "5, 3, 2". With 0 not shared, a plain success toast appears instead.
            int notShareNum = ApproveSettingHelper.setShareScheme(pkIdList);
            int size = pkIdList.size();
            if (0 < notShareNum) {
                // MessageFormat renders the counts as numbers, so large values get grouping
                // separators (1000 appears as 1,000).
                FormShowParameter parameters = ApproveSettingHelper.getOperationResultParameter(MessageFormat.format(ResManager.loadKDString("共{0}份审批单模板，{1}份取消共享成功，{2}份还未共享，无需取消共享。", "CalApproveBillTplEdit_6", "swc-hsas-formplugin", new Object[0]), size, size - notShareNum, notShareNum));
                this.getView().showForm(parameters);
            } else {
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("取消共享成功", "CalApproveBillTplEdit_4", "swc-hsas-formplugin", new Object[0])));
            }
            // After a Yes answer the list is refreshed whichever message was shown.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 点击共享提示框的处理方法
     */
    private void shareCheckClose(MessageBoxClosedEvent messageBoxClosedEvent, List<Long> pkIdList){
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // setHasShareScheme returns how many were already shared. Example: 4 selected with 1
            // already shared gives "4, 3, 1". Only a result of 0 shows the plain success toast.
            int shareNum = ApproveSettingHelper.setHasShareScheme(pkIdList);
            int total = pkIdList.size();
            if (0 < shareNum) {
                FormShowParameter parameters = ApproveSettingHelper.getOperationResultParameter(MessageFormat.format(ResManager.loadKDString("共{0}份审批单模板，{1}份共享成功，{2}份已共享，无需再次共享。", "CalApproveBillTplEdit_5", "swc-hsas-formplugin", new Object[0]), total, total - shareNum, shareNum));
                this.getView().showForm(parameters);
            } else {
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("共享成功", "CalApproveBillTplEdit_3", "swc-hsas-formplugin", new Object[0])));
            }
            this.getView().invokeOperation("refresh");
        }
    }

    private void referenceCancelListClose (Map<String, Object> returnData) {
        String operation = (String) returnData.get("operation");

        // "savereference" means the user chose to reference the template, so a copy is opened. Any
        // other operation value just opens the chosen template read-only.
        if ("savereference".equals(operation)) {
            copyApvBillTpl(returnData);
        } else {
            showApvBillTpl(returnData);
        }
        this.getView().invokeOperation("refresh");
    }

    private void copyApvBillTpl (Map<String, Object> returnData) {

        String name = (String) returnData.get("operaresultName");
        Long id = (Long) returnData.get("operaresultId");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hsas_approvebilltpl");
        showParameter.setPkId(id);
        showParameter.setCustomParam("name", name);
        // Opens the source template's id in ADDNEW status with iscopy and the returned name. This
        // lets the template form start a new record prefilled from it in a new main tab.
        showParameter.setCustomParam("iscopy", true);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    private void showApvBillTpl (Map<String, Object> returnData) {

        String name = (String) returnData.get("operaresultName");
        Long id = (Long) returnData.get("operaresultId");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hsas_approvebilltpl");
        showParameter.setPkId(id);
        // The returned name becomes the tab caption, and the template opens read-only.
        showParameter.setCaption(name);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }


    private void setListShowParam (String formId) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId(formId);
        //传入模板基础页面id，标识作用
        listShowParameter.setBillFormId("hsas_approvebilltplf7");
        listShowParameter.setLookUp(true);
        if ("hsas_apvreferencelist".equals(formId)) {
            //引用审批单据共享模板不允许多选，其他管理列表需要多选
            listShowParameter.setMultiSelect(false);
            listShowParameter.setCaption(ResManager.loadKDString("引用审批单据共享模板", "CalApproveBillTplEdit_14", "swc-hsas-formplugin", new Object[0]));
        } else {
            listShowParameter.setMultiSelect(true);
            listShowParameter.setCaption(ResManager.loadKDString("管理审批单据共享模板", "CalApproveBillTplEdit_15", "swc-hsas-formplugin", new Object[0]));
        }

        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // Both lookup lists show only templates that are shared and effective.
        QFilter filter = new QFilter("issharescheme", "=", Boolean.TRUE);
        filter.and(new QFilter("iseffect", "=", Boolean.TRUE));
        listFilterParameter.setFilter(filter);
        listShowParameter.setListFilterParameter(listFilterParameter);

        // The form id doubles as the callback action id, so closedCallBack can tell the reference
        // list from the management list.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, formId));

        this.getView().showForm(listShowParameter);
    }
}
