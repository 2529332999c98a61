/*
 * List plugin for payroll approval bills that checks the selection before submit, unsubmit,
 * delete, abandon and disapprove, and reports each operation's outcome to the user. Control runs
 * from beforeDoOperation, which may cancel an operation and show a confirm box, to
 * confirmCallBack, which re-invokes the operation with an option flag that lets it pass the checks
 * on the second run. afterDoOperation then shows notifications or a modal result page built by
 * getOperationResultParameter. For status-changing operations it also recomputes the status of
 * every calculation task linked to the bills that succeeded. The filter hooks hide bills numbered
 * PREVIEW_, preset fast filters from custom params, and narrow payroll group and template choices
 * to the orgs the user has permission for.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.cal.helper.CalDetailHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCAdminOrgPermList;

import org.apache.commons.lang3.StringUtils;

/**
 * desc: 审批单 list
 */
public class CalApproveBillList extends SWCAdminOrgPermList {

    /**
     * Custom param key read in filterContainerInit; the caller opening this list puts a
     * List<String> of task numbers here, and they become the default values of the task-number
     * fast filter.
     */
    public static final String DEFAULT_TASK_NUMBERS = "defaultTaskNumbers";
    /**
     * Custom param key for a list of bill numbers that is preset on the billno fast filter; an
     * empty list is ignored.
     */
    public static final String DEFAULT_APPROVE_BILL_NO = "defaultApproveBillNo";

    /**
     * Routes each operation key to its pre-check; a check cancels the operation by calling
     * args.setCancel(true).
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // When the model holds unsaved changes, every check below is skipped and the operation
        // runs without selection validation.
        boolean dataChanged = this.getModel().getDataChanged();
        if(dataChanged){
            return;
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // Submit has its own check because it also handles the confirmed re-run; unsubmit and
        // delete only need a non-empty selection.
        switch (opKey) {
            case "submit":
                this.checkSubmitOperation(args);
                break;
            case "unsubmit":
            case "delete":
                this.checkIsSelect(args);
                break;
            case "abandoned":
                this.beforeDoAbandoned(args);
                break;
            case "disapprove":
                this.beforeDisapproveDo(args);
                break;
            default:
                break;
        }
    }

    /**
     * 消息框  回调方法
     * msgBoxClosedEvent 点击事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        // Callback ids match the ids given to ConfirmCallBackListener; "disapprove" is the one
        // registered in selectDisapprove.
        switch (key) {
            case "disapprove":
                this.disapproveCheckClose(messageBoxClosedEvent);
                break;
            case "submit":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("pageId", getView().getPageId());
                    option.setVariableValue("source", "FormList");
                    // confirm=true is what checkSubmitOperation reads, so the re-invoked submit
                    // skips the selection check instead of being stopped again.
                    option.setVariableValue("confirm", "true");
                    this.getView().invokeOperation("submit", option);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registers the toolbar item so that itemClick receives its clicks.
        addItemClickListeners("to_apvtpl");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "to_apvtpl":
                // 判断有无审批单模板主界面功能号权限
                long userId = Long.parseLong(RequestContext.get().getUserId());
                // If the permission check fails, nothing opens and no message is shown.
                boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", this.getView().getEntityId(), "0VYYLFGYBR=D");
                if (permFlag) {
                    ListShowParameter showParameter = new ListShowParameter();
                    showParameter.setBillFormId("hsas_approvebilltpl");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                }
                break;
            default:
                break;

        }
    }

    /**
     * For operations that change bill status, loads only the caltasks field of the bills that
     * succeeded and asks PayrollTaskHelper to recompute each linked task's status. Example: bills
     * A (tasks 1, 2) and B (task 2) succeed, which gives ids [1, 2, 2], so task 2 is recomputed
     * twice because the list is not deduplicated.
     */
    private void updateCalPayRollTaskStatus(String operateKey, OperationResult operationResult) {
        switch (operateKey) {
            case "submit":
            case "unsubmit":
            case "abandoned":
            case "disapprove":
            case "dodisapprove":
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_approvebill");
                DynamicObject[] bills = serviceHelper.query("caltasks", new QFilter[]{new QFilter("id", "in", successPkIds)});
                if (bills == null) {
                    return;
                }
                List<Long> calTaskIds = new ArrayList<>(10);
                for (DynamicObject bill : bills) {
                    DynamicObjectCollection caltasks = bill.getDynamicObjectCollection("caltasks");
                    for (DynamicObject caltask : caltasks) {
                        // fbasedataid_id holds the id of the referenced task in each
                        // multi-basedata row.
                        calTaskIds.add(caltask.getLong("fbasedataid_id"));
                    }
                }
                for (Long calTaskId : calTaskIds) {
                    PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
                }
                break;
            default:
                break;
        }
    }


    /**
     * 检查是否选中数据
     */
    protected void checkIsSelect(BeforeDoOperationEventArgs args) {
        // The cast holds because this plugin runs on a list view; selected rows are the checked
        // list rows.
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectRows = listView.getSelectedRows();
        if (selectRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CalApproveBillList_1", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 提交前置
     */
    protected void checkSubmitOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // The confirm option defaults to "false" when absent, so a submit started from the toolbar
        // always goes through the selection check.
        boolean idConfirm = Boolean.parseBoolean(formOperate.getOption().getVariableValue("confirm", String.valueOf(false)));
        if (!idConfirm) {
            IListView listView = (IListView) this.getView();
            ListSelectedRowCollection selectRows = listView.getSelectedRows();
            if (selectRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CalApproveBillList_1", "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
            }
            // pageId and source are written onto the operation's own option; the confirmed re-run
            // in confirmCallBack sets the same values itself.
            OperateOption option = formOperate.getOption();
            option.setVariableValue("pageId", getView().getPageId());
            option.setVariableValue("source", "FormList");
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // In lookup (selection) mode the default column layout is kept; otherwise the sequence,
        // bill number and bill name columns are frozen.
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();

        if (listShowParameter.isLookUp()) {
            return;
        }
        List<IListColumn> columns = args.getListColumns();
        for (IListColumn iListColumn : columns) {
            String listFieldKey = iListColumn.getListFieldKey();
            if ("fseq".equals(listFieldKey) || "billno".equals(listFieldKey) || "billname".equals(listFieldKey)) {
                iListColumn.setFixed(true);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Presets fast filter defaults from the custom params passed by whoever opened this list.
        if (formShowParameter != null) {
            List<FilterColumn> columns = args.getFastFilterColumns();
            if (columns != null && !columns.isEmpty()) {
                for (FilterColumn column : columns) {
                    String fieldName = column.getFieldName();
                    switch (fieldName) {
                        case "caltasks.fbasedataid.number":
                            // Unchecked cast of the custom param; it is copied into a List<Object>
                            // because setDefaultValues takes that type.
                            List<String> defaultTaskNumbers = (List<String>) formShowParameter.getCustomParam(DEFAULT_TASK_NUMBERS);
                            if (defaultTaskNumbers != null) {
                                List<Object> defaultValues = new ArrayList<>(defaultTaskNumbers);
                                column.setDefaultValues(defaultValues);
                            }
                            break;
                        case "billno":
                            List<Object> approveBillNos = (List<Object>) formShowParameter.getCustomParam(DEFAULT_APPROVE_BILL_NO);
                            // Unlike the task numbers, an empty bill-number list leaves the
                            // column's default untouched.
                            if (approveBillNos != null && approveBillNos.size() > 0) {
                                column.setDefaultValues(approveBillNos);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Clears any default value on the org name common filter, so no org is preselected.
        List<FilterColumn> fastFilterColumns = args.getCommonFilterColumns();
        fastFilterColumns.forEach(filterColumn -> {
            String fieldName = filterColumn.getFieldName();
            if (SWCStringUtils.equals(fieldName, "org.name")) {
                filterColumn.setDefaultValue(null);
            }
        });
    }

    /**
     * Both the id and name variants of the payroll group filter get the same org permission
     * restriction when the filter is applied.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        // 处理薪酬组权限字段
        switch (fieldName) {
            case "payrollgroups.fbasedataid.id":
            case "payrollgroups.fbasedataid.name":
                this.addPermFilter(filters);
                break;
            default:
                break;
        }
    }

    /**
     * Restricts F7 choices in the filter panel: payroll groups by org id, template versions by the
     * base data filter for the referenced entity.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        String refEntityId = args.getRefEntityId();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            case "payrollgroups.fbasedataid.id":
            case "payrollgroups.fbasedataid.name":
                this.addPermFilter(filters);
                break;
            case "approvebilltplv.name":
            case "approvebilltplv.id":
                this.addControlledPermFilter(filters, refEntityId);
                break;
            default:
                break;
        }
    }

    /**
     * A null result returns before the task status update, so tasks are refreshed only when a
     * result exists.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        FormOperate formOperate = (FormOperate) args.getSource();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        switch (opKey) {
            case "abandoned"://废弃
                // The default platform message is turned off because afterDoAbandoned shows its
                // own notifications.
                operationResult.setShowMessage(false);
                this.afterDoAbandoned(args);
                //操作执行后，是否刷新列表
                ((IEntityOperate) formOperate).setCancelRefresh(false);
                break;
            case "disapprove":
                operationResult.setShowMessage(false);
                this.afterDisapproveDo(args);
                break;
            case "dodisapprove":
                operationResult.setShowMessage(false);
                this.afterDoDisapprove(args);
                break;
            default:
                break;
        }
        // Called for every operation key; only the status-changing keys do any work inside.
        this.updateCalPayRollTaskStatus(opKey, operationResult);
    }

    /**
     * Leaves flags in the page cache for the bill page opened from the link: isneedcollapse is set
     * on every click, openway=1 only for the bill number link.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("isneedcollapse", "true");
        if (StringUtils.equals("billno", args.getHyperLinkClickEvent().getFieldName())) {
            // 标识从审批单列表打开审批单页面
            pageCache.put("openway", "1");
        }
    }

    /**
     * 废弃前置
     */
    private void beforeDoAbandoned(BeforeDoOperationEventArgs args) {
        // Abandon needs at least one selected row; otherwise a tip is shown and the operation is
        // cancelled.
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectRows = listView.getSelectedRows();
        if (selectRows.isEmpty()) {
            this.showNoSelectTips();
            args.setCancel(true);
        }
    }

    /**
     * 反审批前置
     */
    private void beforeDisapproveDo(BeforeDoOperationEventArgs args) {
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectRows = listView.getSelectedRows();
        if (selectRows.isEmpty()) {
            this.showNoSelectTips();
            args.setCancel(true);
            return;
        }
        // Reached only with a non-empty selection; may still cancel the operation to ask for
        // confirmation.
        this.selectDisapprove(args, selectRows);

    }

    /**
     * Same text as in checkIsSelect, loaded under a different resource key.
     */
    private void showNoSelectTips() {
        this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CalApproveBillList_2", "swc-hsas-formplugin", new Object[0]));

    }

    /**
     * 废弃
     */
    private void afterDoAbandoned(AfterDoOperationEventArgs args) {
        // Three outcomes: no errors gives a success toast; one selected row gives that row's first
        // error; otherwise a summary result page opens.
        List<IOperateInfo> allErrorList = args.getOperationResult().getAllErrorOrValidateInfo();
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        int successCount = successPkIds.size();
        if (CollectionUtils.isEmpty(allErrorList)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("废弃成功。", "CalApproveBillList_3", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectRows = listView.getSelectedRows();
        int size = selectRows.size();
        if (size == 1 && !CollectionUtils.isEmpty(allErrorList)) {
            this.getView().showErrorNotification(allErrorList.get(0).getMessage());
            return;
        }
        // Totals come from the selection size and the success count. Example: 5 selected and 3
        // succeeded gives "5 bills, 3 abandoned, 2 failed".
        String title = MessageFormat.format(ResManager.loadKDString("共{0}张审批单，{1}张废弃成功，{2}张失败。", "CalApproveBillList_6", "swc-hsas-formplugin", new Object[0]), size, successCount, size - successCount);
        List<String> failList = new ArrayList<>(10);
        allErrorList.forEach(error -> {
            failList.add(error.getMessage());
        });
        // 操作名称
        FormOperate formOperate = (FormOperate) args.getSource();
        this.getOperationResultParameter(formOperate.getOperateName().getLocaleValue(), title, failList);

        //刷新列表界面
        this.getView().invokeOperation("refresh");
    }

    /**
     * 反审批
     */
    private void afterDisapproveDo(AfterDoOperationEventArgs args) {
        // The disapprove operation acts as a pre-step; when it succeeds, dodisapprove is invoked
        // without the confirm flag, and its outcome is reported by afterDoDisapprove.
        if (args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("dodisapprove");
        }

    }

    /**
     * 反审批
     */
    private void afterDoDisapprove(AfterDoOperationEventArgs args) {
        // Like afterDoAbandoned, but the list is refreshed in every branch, including success and
        // single-row failure.
        List<IOperateInfo> allErrorList = args.getOperationResult().getAllErrorOrValidateInfo();
        if (CollectionUtils.isEmpty(allErrorList)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("反审批成功。", "CalApproveBillList_7", "swc-hsas-formplugin", new Object[0]));
            // 刷新
            this.getView().invokeOperation("refresh");
            return;
        }
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectRows = listView.getSelectedRows();
        int size = selectRows.size();
        if (size == 1 && !CollectionUtils.isEmpty(allErrorList)) {
            this.getView().showErrorNotification(allErrorList.get(0).getMessage());
            // 刷新
            this.getView().invokeOperation("refresh");
            return;
        }
        // Failed count is the selection size minus the success count, not the number of error
        // entries.
        int successCount = args.getOperationResult().getSuccessPkIds().size();
        String title = MessageFormat.format(ResManager.loadKDString("共{0}张审批单，{1}张反审批成功，{2}张失败。", "CalApproveBillList_13", "swc-hsas-formplugin", new Object[0]), size, successCount, size - successCount);
        List<String> failList = new ArrayList<>(10);
        allErrorList.forEach(error -> {
            failList.add(error.getMessage());
        });

        // 操作名称
        FormOperate formOperate = (FormOperate) args.getSource();
        this.getOperationResultParameter(formOperate.getOperateName().getLocaleValue(), title, failList);

        // 刷新
        this.getView().invokeOperation("refresh");
    }

    /**
     * 反审批弹窗回调
     *
     * @param messageBoxClosedEvent messageBoxClosedEvent
     */
    private void disapproveCheckClose(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only Yes continues; any other answer leaves the earlier disapprove cancelled and does
        // nothing more.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption op = OperateOption.create();
            // The option key is used with the spelling shown; the operation side must read the
            // same key.
            op.setVariableValue("is_disapprove_comfirm", "true");
            // 执行反审批操作
            this.getView().invokeOperation("dodisapprove", op);
        }

    }

    /**
     * Collects calpersonid from the calentryentity rows of all selected bills and asks
     * CalDetailHelper whether any of them has an on-hold release agency bill. If so, it cancels
     * disapprove and shows an OK/Cancel confirm with callback id "disapprove"; otherwise the
     * operation goes on unchanged.
     */
    private void selectDisapprove(BeforeDoOperationEventArgs args, ListSelectedRowCollection selectRows) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        List<Long> pkIdList = new ArrayList<>(10);
        for (ListSelectedRow row : selectRows) {
            // The cast assumes each primary key is a Long; any other key type throws
            // ClassCastException.
            pkIdList.add((Long) row.getPrimaryKeyValue());
        }
        DynamicObject[] approveBillList = ApproveBillService.getApproveBillList(pkIdList, helper);
        // The initial capacity is the bill count; the list grows as entries are added, one id per
        // entry row.
        List<Long> calPersonIds = new ArrayList<>(approveBillList.length);
        for (DynamicObject approveBillDy : approveBillList) {
            DynamicObjectCollection approveBillEntry = approveBillDy.getDynamicObjectCollection("calentryentity");
            approveBillEntry.forEach(approveBillEnt -> {
                calPersonIds.add(approveBillEnt.getLong("calpersonid"));
            });
        }
        boolean flag = CalDetailHelper.hasOnHoldReleaseAgencyBill(calPersonIds);
        if (flag) {
            args.setCancel(true);
            String msg = ResManager.loadKDString("反审批时，会将已解薪的代发单对应数据废弃，确定继续？", "HSASCalTableListPayPlugin_27", "swc-hsas-formplugin", new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("disapprove"));
        }
    }


    /**
     * 获取 操作 结果 页面 参数
     *
     * @param operateName 操作名称
     * @param title       标题
     * @param failList    错误信息信息
     */
    public void getOperationResultParameter(String operateName, String title, List<String> failList) {
        // Defaults hasMore to true, so the result page shows its "more" button.
        this.getOperationResultParameter(operateName, title, failList, true);
    }

    /**
     * 获取 操作 结果 页面 参数
     *
     * @param operateName 操作名称
     * @param title       标题
     * @param failList    错误信息信息
     * @param hasMore     是否有更多详情
     */
    public void getOperationResultParameter(String operateName, String title, List<String> failList, Boolean hasMore) {

        // Opens the modal result page, with title, error HTML, full fail list and operation name
        // passed as custom params.
        FormShowParameter parameters = new FormShowParameter();
        // 开窗
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        // 页面标识
        parameters.setFormId("hsbp_operationresult");
        parameters.setShowTitle(false);
        // 标题
        parameters.setCustomParam("title", title);
        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        int len = failList.size();
        // At most the first five messages are inlined in errorMsg; the full list goes in failList.
        // Example: 7 failures put 5 lines in errorMsg and 7 entries in failList.
        for (int index = 0; index < 5 && index < len; index++) {
            // Messages are appended as-is into the HTML, one per line break.
            buf.append(failList.get(index)).append("<br/>");
        }
        // 是否有更多信息按钮
        parameters.setCustomParam("hasMore", hasMore);
        // 失败信息
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        // 页面条目信息
        parameters.setCustomParam("failList", failList);
        // 操作名称
        parameters.setCustomParam("operateName", operateName);
        // 显示 页面
        this.getView().showForm(parameters);
    }


    @Override
    public void setFilter(SetFilterEvent event) {
        // Adds a filter to every list query that leaves out bills whose number matches the
        // PREVIEW_ pattern.
        QFilter qFilter = new QFilter("billno", "not like", "PREVIEW_%");
        event.addCustomQFilter(qFilter);
    }

    private HasPermOrgResult getHasPermOrgs() {
        // Permission lookup with fixed codes for the approval bill entity, shared by both filter
        // helpers below.
        return SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_approvebill", "47150e89000000ac");
    }

    private void addPermFilter(List<QFilter> filters) {
        HasPermOrgResult permOrgs = this.getHasPermOrgs();
        // A null result or all-org permission adds no filter; otherwise rows are limited to the
        // orgs in the permission result.
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            filters.add(new QFilter("org.id", "in", permOrgs.getHasPermOrgs()));
        }
    }

    private void addControlledPermFilter(List<QFilter> filters, String refEntityId) {
        HasPermOrgResult permOrgs = this.getHasPermOrgs();
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            // A null base data filter means no restriction is added for the referenced entity.
            QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter(refEntityId, permOrgs.getHasPermOrgs(), true);
            if (baseDataFilter != null) {
                filters.add(baseDataFilter);
            }
        }
    }
}
