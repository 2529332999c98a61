/*
 * Handles the toolbar actions of a payroll task's calculation-person list: auditing, unauditing,
 * adding, exception adding, refreshing, deleting and viewing backup info. It also writes a
 * tax-calculation switch into an app cache. The inherited calPersonOperationEnum field selects the
 * branch in each hook. beforeDoOperation validates the task and marks it Cancel or Confirm.
 * Operations that need a user answer show a confirm dialog whose reply reaches confirmCallBack,
 * which starts the work or releases the locks. The page-cache flags isDeleteConfirm and
 * isUpDataConfirm record a pending dialog, so pageRelease can free the locks if the page closes
 * before the user answers.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.genbizdata.GenBizDataService;
import kd.swc.hsas.business.progress.CalPersonOPProgressInfo;
import kd.swc.hsas.business.task.DeleteCalPersonTask;
import kd.swc.hsas.formplugin.web.guide.AbstractCalPersonList;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;

public class CalPersonOperateList extends AbstractCalPersonList {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick would never receive the clicks from the toolbar
        // named "_toolbar_".
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the open-tax and close-tax buttons are handled here; any other toolbar key falls
        // through and does nothing.
        if (SWCStringUtils.equals("bar_opentax", evt.getItemKey())
                || SWCStringUtils.equals("bar_closetax", evt.getItemKey())) {
            boolean isOpen = SWCStringUtils.equals("bar_opentax", evt.getItemKey());
            // 设置启用或禁用缓存
            ISWCAppCache appCache = SWCAppCache.get(
                    "hsbs_tax_cal_param");
            // A new map replaces the whole cached entry on each click, so the cache only ever
            // holds the latest enableTaxCal value (true for bar_opentax, false for bar_closetax).
            Map paramMap = new HashMap(16);
            paramMap.put("enableTaxCal", isOpen);
            appCache.put("hsbs_tax_cal_param", paramMap);
        }
    }

    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        // These seven operations are the ones this list handles; the hooks below switch over them.
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_AUDIT);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_UNAUDIT);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_ADDCALPERSON);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_ADDEXCCALPERSON);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_REFRESH);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_DELCALPERSON);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEWBAKINFO);
        return calPersonOperationEnums;
    }

    @Override
    protected boolean afterOperationUpdateView(CalPersonOperationEnum calPersonOperationEnum) {
        // Add, exception add and refresh return false; audit, unaudit, delete and view-backup
        // return true.
        switch (calPersonOperationEnum) {
            case OP_ADDCALPERSON:
            case OP_ADDEXCCALPERSON:
            case OP_REFRESH:
                return false;
            default:
                return true;
        }
    }

    @Override
    protected boolean isSelectData() {
        // Only audit, unaudit and delete act on selected rows; every other operation, including
        // any not listed, returns false.
        switch (calPersonOperationEnum) {
            case OP_ADDCALPERSON:
            case OP_ADDEXCCALPERSON:
            case OP_REFRESH:
            case OP_VIEWBAKINFO:
                return false;
            case OP_AUDIT:
            case OP_UNAUDIT:
            case OP_DELCALPERSON:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected boolean checkCalPayrollTaskState(CalPayrollTaskStateEnum calPayrollTaskStateEnum) {
        // The passed task state is ignored; the result depends only on the current operation, and
        // is true for the four operations that do not change person data.
        switch (calPersonOperationEnum) {
            case OP_ADDCALPERSON:
            case OP_ADDEXCCALPERSON:
            case OP_REFRESH:
            case OP_VIEWBAKINFO:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void execute() {
        switch (calPersonOperationEnum) {
            case OP_AUDIT:
            case OP_UNAUDIT:
            case OP_DELCALPERSON:
                // Audit, unaudit and delete record "invokeOperation" = "true" in the page cache;
                // the other operations store nothing.
                this.getPageCache().put("invokeOperation", "true");
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args, final CalPayRollTask calPayRollTask) {
        // The operate option is read later so unaudit can tell a first click from the
        // re-invocation that carries the CallBackInvoke variable.
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption operateOption = formOperate.getOption();
        switch (calPersonOperationEnum) {
            case OP_ADDCALPERSON:
                // checkTaskStatus sets the task's cancel state itself, so this branch only has to
                // stop on failure.
                if (!checkTaskStatus(calPayRollTask)) {
                    return;
                }
                // The addable file versions are collected asynchronously for this task while a
                // progress view is shown.
                CalPersonHelper.asyncGetCouldAddFileVids(calPayRollTask.getCalPayRollTaskId());
                CalPersonListHelper.showGetAddProgress(getView());
                break;
            case OP_ADDEXCCALPERSON:
                if (!checkTaskStatus(calPayRollTask)) {
                    return;
                }
                showAddEXCcalpersonPage();
                break;
            case OP_REFRESH:
                // Refresh is refused for approved and for disused tasks, each with its own
                // message.
                if (CalPayrollTaskStateEnum.APPROVALED.getCode().equals(calPayRollTask.getPayRollTaskStatus())) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    this.getView().showErrorNotification(ResManager.loadKDString("核算任务已审批通过，不允许再更新核算人员。", "CalPersonOperateList_10", "swc-hsas-formplugin",
                            new Object[0]));
                    return;
                }
                if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(calPayRollTask.getPayRollTaskStatus())) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    this.getView().showErrorNotification(ResManager.loadKDString("核算任务已废弃，不允许再更新核算人员。", "CalPersonOperateList_11", "swc-hsas-formplugin",
                            new Object[0]));
                    return;
                }
                // The task row is reloaded because period and scene version are not carried on
                // CalPayRollTask; if either is missing, or the period id is 0, refresh is
                // cancelled without a message.
                SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
                DynamicObject taskDy = taskHelper.queryOne(calPayRollTask.getCalPayRollTaskId());
                DynamicObject periodDy = taskDy.getDynamicObject("period");
                DynamicObject scenevDy = taskDy.getDynamicObject("payrollscenev");
                if (periodDy == null || periodDy.getLong("id") == 0L
                        || scenevDy == null) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    return;
                }
                // The rule version check runs with false here, while the add path in
                // checkTaskStatus passes true.
                if (!CalPersonListHelper
                        .validateRuleVersion(calPayRollTask.getCalPayRollTaskId(), getView(), false)) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    return;
                }
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // With no rows selected the user must confirm a refresh of every person. The
                // isUpDataConfirm flag lets pageRelease free the lock if the page closes before
                // the answer. With rows selected, the refresh progress starts directly.
                if (selectedRows.size() == 0) {
                    String title = ResManager.loadKDString("未选择核算人员，\r\n点击确定将对全部核算人员执行更新操作。", "CalPersonOperateList_0",
                            "swc-hsas-formplugin",
                            new Object[0]);
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(
                            "chooseAllConfirm",
                            this);
                    this.getView().showConfirm(title, MessageBoxOptions.OKCancel, confirmCallBackListener);
                    this.getPageCache().put("isUpDataConfirm", "1");

                } else {
                    CalPersonListHelper.showGetRefreshProgress("updateandadd", getView());
                }
                // Both refresh branches end as Confirm, the dialog branch included; the actual
                // work then starts in confirmCallBack.
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                break;
            case OP_VIEWBAKINFO:
                // The backup view opens in a new main tab, filtered to caltask equal to this task
                // id. Its page id is the current page id plus "viewbak", and it keeps the sort
                // order cached under calpersonorderby when one is present.
                Long payrolltaskId = (Long) this.getView().getFormShowParameter()
                        .getCustomParam("payrolltaskdataid");
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId("hsas_calpersonbakview");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getListFilterParameter()
                        .setFilter(new QFilter("caltask", "=", payrolltaskId));
                parameter.setPageId(

                        this.getView().getPageId() + "viewbak");
                parameter.setCustomParam("caltaskid", payrolltaskId);
                String orderby = this.getPageCache().get("calpersonorderby");
                if (SWCStringUtils.isNotEmpty(orderby)) {
                    parameter.getListFilterParameter().setOrderBy(orderby);
                }
                this.getView().showForm(parameter);
                break;
            case OP_UNAUDIT:
                // checkPersonStatus already sets Cancel when nothing is eligible.
                if (!checkPersonStatus(calPayRollTask)) {
                    return;
                }
                // On the first click the variable is absent, so the warning dialog is shown and
                // this pass is cancelled; the re-invocation from confirmCallBack sets
                // CallBackInvoke and skips the dialog.
                if (!operateOption.tryGetVariableValue("CallBackInvoke", new RefObject<>())) {
                    unAuditValidator(args, calPayRollTask);
                }
                break;
            case OP_DELCALPERSON:
                // Delete is only blocked for approved tasks; other states go on to locking.
                if (CalPayrollTaskStateEnum.APPROVALED.getCode().equals(calPayRollTask.getPayRollTaskStatus())) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString("核算任务已审批通过，不允许再删除核算人员。", "CalPersonOperateList_2", "swc-hsas-formplugin",
                                    new Object[0]));
                    return;
                }
                // 调用前需要先尝试锁定核算人员，如果锁定失败不需要继续后续，直接取消任务
                String errorCode = CalPersonHelper.tryLock(calPayRollTask.getCalPayRollTaskId(),
                        CalPersonLockEnum.DELETE);
                // The person lock is requested first, then the task mutex. A non-null mutex means
                // another operation already holds the task, and the message names both operations.
                CalPayRollTaskMutex calPayRollTaskMutex = PayrollTaskHelper.tryLock("hsas_calpayrolltask",
                        String.valueOf(calPayRollTask.getCalPayRollTaskId()),
                        calPersonOperationEnum.getOperationKey());
                if (calPayRollTaskMutex != null) {
                    CalPersonOperationEnum currentOperation = calPayRollTaskMutex.getCalPersonOperationEnum();
                    String errorMessage = ResManager.loadKDString("编码为{0}的核算任务：正在{1}中，无法{2}。",
                            "AbstractCalPayRollTaskList_2",
                            "swc-hsas-formplugin",
                            new Object[] {
                                    calPayRollTask.getNumber(),
                                    currentOperation.getOperationName(),
                                    calPersonOperationEnum.getOperationName()
                            });
                    this.getView().showTipNotification(errorMessage);
                    // 如果锁占用核算人员锁，就释放
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    // An empty errorCode means the person lock above was obtained, so only in that
                    // case is it given back before cancelling.
                    if (!SWCStringUtils.isNotEmpty(errorCode)) {
                        CalPersonHelper.releaseLock(calPayRollTask.getCalPayRollTaskId());
                    }
                    return;
                }
                // The error text comes from CalPersonLockEnum.getDesc for the returned code.
                if (SWCStringUtils.isNotEmpty(errorCode)) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    this.getView().showErrorNotification(CalPersonLockEnum.getDesc(errorCode));
                    //核算人员锁定失败，释放核算任务锁
                    PayrollTaskHelper.release("hsas_calpayrolltask",
                            String.valueOf(calPayRollTask.getCalPayRollTaskId()),
                            CalPersonOperationEnum.OP_DELCALPERSON.getOperationKey());
                    return;
                }
                // The selected count fills the confirmation text, e.g. 3 rows give "删除选择的3条记录后…".
                // Both locks stay held until confirmCallBack or pageRelease frees them.
                ListSelectedRowCollection selectedDelRows = ((ListView) this.getView()).getSelectedRows();
                String delTitle = ResManager.loadKDString("删除选择的{0}条记录后，将无法恢复，确定要删除该记录？","CalPersonOperateList_9",
                        "swc-hsas-formplugin", new Object[]{
                                selectedDelRows.size() });
                ConfirmCallBackListener delConfirmCallBackListener = new ConfirmCallBackListener("deleteConfirm", this);
                this.getView().showConfirm(delTitle, MessageBoxOptions.OKCancel, delConfirmCallBackListener);
                // This flag tells pageRelease that a delete dialog is still open and both locks
                // must be released if the page closes.
                this.getPageCache().put("isDeleteConfirm", "1");
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                break;
        }
    }

    /**
     * Passes only when at least one selected person does not have bizdatagenstatus "2". For
     * example, 3 persons with 2 of them at "2" leave 1 and return true, while 2 persons both at
     * "2" show the tip and return false. An empty selection, or no objects found, cancels without
     * a message.
     */
    private boolean checkPersonStatus(CalPayRollTask calPayRollTask) {
        List<Long> calPersons = calPayRollTask.getCalPersons();
        if (SWCListUtils.isEmpty(calPersons)) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        }
        GenBizDataService service = new GenBizDataService();
        final List<DynamicObject> calPersonObjs = service.getCalPersonObjs(calPersons,
                "47162f66000000ac");
        // The second argument to getCalPersonObjs is passed through as given.
        if (SWCListUtils.isEmpty(calPersonObjs)) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        }
        calPersonObjs.removeIf(
                single -> SWCStringUtils.equals(single.getString("bizdatagenstatus"), "2"));
        if (calPersonObjs.size() == 0) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            this.getView().showTipNotification(
                    ResManager.loadKDString("生成业务数据状态为“已生成”的数据不允许进行反审核。", "CalPersonOperateList_13",
                            "swc-hsas-formplugin", new Object[] {}));
            return false;
        }
        return true;
    }

    /**
     * Guards both add paths: approved or disused tasks are refused with a message, then a failed
     * rule version check (run with true) cancels. Only when all checks pass is the task set to
     * Confirm.
     */
    private boolean checkTaskStatus(CalPayRollTask calPayRollTask) {
        if (CalPayrollTaskStateEnum.APPROVALED.getCode().equals(calPayRollTask.getPayRollTaskStatus())) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("核算任务已审批通过，不允许再添加核算人员。", "CalPersonOperateList_1", "swc-hsas-formplugin",
                            new Object[0]));
            return false;
        }
        if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(calPayRollTask.getPayRollTaskStatus())) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("核算任务已废弃，不允许再添加核算人员。", "CalPersonOperateList_5", "swc-hsas-formplugin",
                            new Object[0]));
            return false;
        }
        if (!CalPersonListHelper
                .validateRuleVersion(calPayRollTask.getCalPayRollTaskId(), getView(), true)) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        }
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        return true;
    }

    @Override
    protected void afterDoOperation(AfterDoOperationEventArgs args, CalPayRollTaskContext calPayRollTaskContext) {
        switch (calPersonOperationEnum) {
            case OP_AUDIT:
            case OP_UNAUDIT:
                List<CalPayRollTask> calPayRollTasks = calPayRollTaskContext.getValidDatas();
                for (CalPayRollTask validData : calPayRollTasks) {
                    PayrollTaskHelper.updateCalPayRollTaskStatus(validData.getCalPayRollTaskId());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The parent handler runs first, then this class dispatches on its own callback ids;
        // unknown ids do nothing here.
        super.confirmCallBack(messageBoxClosedEvent);
        String confirmKey = messageBoxClosedEvent.getCallBackId();
        switch (confirmKey) {
            case "chooseAllConfirm":
                // Declining the refresh-all dialog releases the distributed lock taken for the
                // operation.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    CalPersonListHelper.showGetRefreshProgress("updateandadd", getView());
                } else {
                    // 如果取消，就释放锁
                    this.releaseDistributedLock();
                }
                break;
            case "deleteConfirm":
                // The flag is cleared first, so pageRelease will not release the locks a second
                // time after this answer.
                this.getPageCache().remove("isDeleteConfirm");
                Long calPayRollTaskId = (Long) this.getView().getFormShowParameter()
                        .getCustomParam("payrolltaskdataid");
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // 删除选中核算人员
                    ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows();
                    // Primary keys of the selected rows are cast to Long ids for the delete task.
                    List<Long> selectIds = selectedRows.stream().map(o -> (Long) o.getPrimaryKeyValue())
                            .collect(Collectors.toList());
                    int total = selectIds.size();
                    // Up to 5000 persons are deleted on the request thread and the result is shown
                    // at once; 5000 stays synchronous, while 5001 moves to the background path.
                    if (total <= 5000) {
                        List<String> errMsgList = new DeleteCalPersonTask().execute(selectIds, calPayRollTaskId);
                        IFormView view = getView();
                        CalPersonListHelper.showDelResult(total, errMsgList, view);

                        //刷新父界面
                        IFormView parentView = view.getParentView();
                        // The parent view is refreshed only when it is a list, and the refresh is
                        // pushed to it with sendFormAction.
                        if (parentView instanceof IListView) {
                            ((IListView) parentView).refresh();
                            getView().sendFormAction(parentView);
                        }
                    } else {
                        // 上下文复制到异步线程内
                        RequestContext ctx = RequestContext.get();

                        // 1. 初始化进度
                        CalPersonOPProgressInfo progressinfo = new CalPersonOPProgressInfo();
                        progressinfo.setTotal(total);
                        ISWCAppCache appCache = SWCAppCache.get("hsas");
                        // Progress is cached per task, e.g. task 100 uses
                        // "CAL_PERSON_DEL_CACHE_KEY_100". Locale.ROOT keeps the key independent of
                        // the user's locale.
                        appCache.put(String.format(Locale.ROOT, "CAL_PERSON_DEL_CACHE_KEY_%s", calPayRollTaskId),
                                progressinfo);

                        // 2. 提交异步任务
                        ThreadPools.executeOnce("SALARYDELPERSON_POOL_ASYNC", () -> {
                            RequestContext.copyAndSet(ctx);
                            // In the background path the returned error list is not read; progress
                            // is followed through the cached info and the progress view instead.
                            new DeleteCalPersonTask().execute(selectIds, calPayRollTaskId);
                        });

                        // 3. 展示进度
                        CalPersonHelper.showDelPersonProgress(calPayRollTaskId, getView());
                    }
                    // The operation log entry is written in both the synchronous and the
                    // background branch.
                    String opKey = CalPersonOperationEnum.OP_DELCALPERSON.getOperationKey();
                    MultiLangEnumBridge bridge = new MultiLangEnumBridge("删除核算人员成功。","CalPersonOperateList_12", "swc-hsas-formplugin");
                    SWCOpLogServiceHelper.addOpLog("hsas", "hsas_calperson", opKey, "", bridge);
                } else {
                    // 如果取消，就释放锁
                    CalPersonHelper.releaseLock(calPayRollTaskId);
                    this.releaseDistributedLock();
                }
                break;
            case "donothing_unaudit":
                // Accepting re-invokes unaudit with CallBackInvoke set, so beforeDoOperation skips
                // the dialog on that pass.
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("CallBackInvoke", "true");
                    this.getView()
                            .invokeOperation(CalPersonOperationEnum.OP_UNAUDIT.getOperationKey(),
                                    operateOption);
                } else {
                    // 如果取消，就释放锁
                    this.releaseDistributedLock();
                }
                break;
        }
    }

    /**
     * Shows the unaudit warning and cancels the current operation; the work only happens if the
     * confirmed re-invocation comes back. The callback id is the operation key.
     */
    private void unAuditValidator(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        this.getView().showConfirm(
                ResManager.loadKDString("反审核时，会删除生成的发放明细和分摊明细，同时废弃掉报盘失效、已解薪、银行卡变更中的发放明细，是否确认?", "HSASCalTableList_118",
                        "swc-hsas-formplugin", new Object[] {}),
                MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(calPersonOperationEnum.getOperationKey()));
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        args.setCancel(true);
    }

    //手工增补人员
    private void showAddEXCcalpersonPage() {
        // Opens a modal list of persons for manual adding, passing this task's id to it as
        // payrolltaskdataid.
        Long payrolltaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        ListShowParameter form = ShowFormHelper.createShowListForm("hsas_addexcpersonf7", true);
        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setFormId("hsas_addpersonlist");
        form.setCustomParam("payrolltaskdataid", payrolltaskId);
        this.getView().showForm(form);
    }

    @Override
    protected boolean operationMutex() {
        // Delete is excluded because beforeDoOperation takes and releases its own person and task
        // locks; view-backup changes no data.
        switch (calPersonOperationEnum) {
            case OP_VIEWBAKINFO:
            case OP_DELCALPERSON:
                return false;
            default:
                return true;
        }
    }

    /**
     * A pending delete dialog means both the person lock and the distributed lock are still held.
     * A pending refresh-all dialog holds only the distributed lock, and the delete flag is checked
     * first.
     */
    @Override public void pageRelease(EventObject e) {
        String isDeleteConfirm = this.getPageCache().get("isDeleteConfirm");
        String isUpDataConfirm = this.getPageCache().get("isUpDataConfirm");
        Long calPayRollTaskId = (Long)this.getView().getFormShowParameter()
                .getCustomParam("payrolltaskdataid");
        if (SWCStringUtils.equals(isDeleteConfirm,"1")) {
            // 页面关闭时释放锁
            CalPersonHelper.releaseLock(calPayRollTaskId);
            this.releaseDistributedLock();
        } else if (SWCStringUtils.equals(isUpDataConfirm,"1")) {
            this.releaseDistributedLock();
        }
    }
}
