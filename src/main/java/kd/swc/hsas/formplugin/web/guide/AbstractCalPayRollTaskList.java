/*
 * Runs batch payroll task operations from a list page. When the platform fires one of this list's
 * operations, beforeDoOperation builds a CalPayRollTaskContext from the selected rows, or restores
 * it from the page cache on a callback run. It then sorts the tasks into valid and invalid lists
 * through permission, data-rule, history-task and per-task checks, and caches the context in the
 * page cache and in an app cache keyed by page ID. After that it either hands tasks needing
 * confirmation to showConfirm or calls execute() and cancels the platform operation. doOperation
 * gives each valid task to a thread pool, which runs the operation on the task's calc persons in
 * batches of 5000, reports counts to the progress handler and releases each task's resource when
 * done. closedCallBack then chains the progress board to a result form and a list refresh.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.service.calperson.DefaultProcessHandler;
import kd.swc.hsas.business.cal.service.calperson.ProcessHandler;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 处理人员工资核算任务核算和处理逻辑
 */
public abstract class AbstractCalPayRollTaskList  extends  AbstractCalPersonOperation{

    private static final Log logger = LogFactory.getLog(AbstractCalPayRollTaskList.class);
    /**
     * 历史数据类型的任务不允许操作的按钮
     */
    private static final Set<String> hisTaskBanOpKeySet = new HashSet<>(16);

    static {
        // 核算按钮
        hisTaskBanOpKeySet.add("donothing_cal");
        //取消核算
        hisTaskBanOpKeySet.add("donothing_cancelcal");
        //查看核算报表
        hisTaskBanOpKeySet.add("donothing_viewcalreporthis");
        //审核
        hisTaskBanOpKeySet.add("donothing_audit");
        //反审核
        hisTaskBanOpKeySet.add("donothing_unaudit");
        // 提交
        hisTaskBanOpKeySet.add("approve");
        // 撤销
        hisTaskBanOpKeySet.add("disapprove");

        // 生成工资条
        hisTaskBanOpKeySet.add("createapprove");
        // 查看工资条
        hisTaskBanOpKeySet.add("showapprovedetail");

        // 生成付款明细
        hisTaskBanOpKeySet.add("createpay");
        // 查看付款明细
        hisTaskBanOpKeySet.add("donothing_viewpaydetail");
        // 删除付款明细
        hisTaskBanOpKeySet.add("deletepaydetail");

        // 生成核算结果分类表
        hisTaskBanOpKeySet.add("donothing_createcostallot");
        // 查看核算结果分类
        hisTaskBanOpKeySet.add("donothing_viewcostallotdetail");
        // 删除核算结果数据
        hisTaskBanOpKeySet.add("donothing_delcostallot");

        //查看反馈信息
        hisTaskBanOpKeySet.add("donothing_viewfeedback");
    }
    /**
     * 进度条处理器
     */
    protected ProcessHandler processHandler;

    /**
     * Called at the start of every doOperation, so each run gets a fresh handler; subclasses may
     * override to supply another ProcessHandler. The pool threads started by doInvokeOperation
     * read this field, so it must be set before invokeOperation runs.
     */
    protected  void createProcessHandler(){
        processHandler = new DefaultProcessHandler();
    }

    /**
     * 对需要二次确认的任务展示确认框，默认不处理
     */
    protected void showConfirm(List<CalPayRollTask> confirmDatas){}

    /**
     * 业务插件的权限判断
     * @return 是否有权限
     */
    protected boolean hasPerm(CalPersonOperationEnum calPersonOperationEnum) {
        // Default grants every operation; a subclass returning false makes beforeDoOperation show
        // a no-permission error naming the operation and cancel it.
        return true;
    }

    /**
     * 页面释放时释放任务的分布式锁，并清理应用缓存
     *
     * @param eventObject
     */
    @Override
    public void pageRelease(EventObject eventObject) {
        // Locks are released here only when the context's operation is one this list handles and
        // the page cache has no "invokeOperation" entry. Once operations run, doInvokeOperation
        // releases each task after its batches finish.
        CalPayRollTaskContext calPayRollTaskContext = this.getCalPayRollTaskContext();
        if (null != calPayRollTaskContext) {
            // 上下文中的操作属于当前关注的操作
            if (operationKey().contains(calPayRollTaskContext.getCalPersonOperationEnum())) {
                // 尚未执行操作时需要释放任务锁
                if (getPageCache().get("invokeOperation") == null) {
                    this.releaseDistributedLock(calPayRollTaskContext);
                }
            }
        }
        //清理缓存数据
        ISWCAppCache iswcAppCache = SWCAppCache.get("CalPayRollTaskOperationTest" + getView().getPageId());
        iswcAppCache.clear();
    }

    /**
     * Entry point for every form operation. The operation key selects calPersonOperationEnum,
     * which later steps and other methods read. Keys with no enum value, or enum values outside
     * operationKey(), pass through untouched, so the platform runs them normally.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 操作单据
        FormOperate formOperate = (FormOperate) args.getSource();
        // 当前执行的操作
        String operateKey = formOperate.getOperateKey();
        calPersonOperationEnum = CalPersonOperationEnum.getCalOperationEnum(operateKey);
        if(calPersonOperationEnum==null){
            return;
        }

        if(!operationKey().contains(calPersonOperationEnum)){
            // 非当前关注的
            return;
        }

        // 校验权限
        if (!hasPerm(calPersonOperationEnum)) {
            getView().showErrorNotification(ResManager.loadKDString("您没有“核算名单”的“{0}”权限。",
                    "AbstractCalPayRollTaskList_16","swc-hsas-formplugin",calPersonOperationEnum.getOperationName()));
            args.setCancel(true);
            return;
        }

        // The option carries request variables. "CallBackInvoke" marks a second pass started after
        // a confirmation or similar callback.
        OperateOption operateOption = formOperate.getOption();

        // 常规处理
        if (calPayRollTaskContext == null) {
            // 是否是回调触发的操作
            if (operateOption.tryGetVariableValue("CallBackInvoke", new RefObject())) {
                // On a callback pass the context saved to the page cache at the end of the first
                // pass is restored, so selection, data-rule checks and doValidate are not
                // repeated. This branch runs only while the field is still null.
                String serialize = this.getView().getPageCache().get("calPayRollTaskContext");
                calPayRollTaskContext = SerializationUtils.fromJsonString(serialize, CalPayRollTaskContext.class);
            } else {
                // Assumes the view is a ListView; the selected rows drive grouping and the
                // data-rule lookup below.
                ListSelectedRowCollection listSelectedData = ((ListView) getView()).getSelectedRows();
                // 判定多选
                if(this.singleCalPayRollTaskValidator(listSelectedData)){
                    // singleCalPayRollTaskValidator has already shown its tip when it returns
                    // true.
                    args.setCancel(true);
                    return;
                }

                //没有选中数据，系统需要提示用户“请选择要执行的数据”
                if (isSelectData() && listSelectedData.size() <= 0) {
                    // Reached only when isSelectData() requires rows and none are selected. When
                    // isSelectData() is false the flow continues with an empty selection.
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AbstractCalPayRollTaskList_8",
                            "swc-hsas-formplugin"));
                    args.setCancel(true);
                    return;
                }

                // 任务分组
                Map<Long, CalPayRollTask> selectCalPayRollTaskMap = CalPayRollTaskCalHelper.groupCalPayRollTask(listSelectedData);

                // initCalPayRollTaskContext fills calPayRollTaskContext with the grouped tasks.
                // doValidateChooseData is a hook that defaults to true; when it rejects, the whole
                // selection's lock is released before cancelling.
                this.initCalPayRollTaskContext(selectCalPayRollTaskMap);
                // 校验选中数据，不通过则释放任务锁
                if(!this.doValidateChooseData()){
                    args.setCancel(true);
                    this.releaseDistributedLock(calPayRollTaskContext);
                    return;
                }

                // 校验数据规则权限，不满足的任务移到无效数据中
                if (isSelectData() && this.calPayRollTaskContext.getValidDatas().size() > 0) {
                    // Tasks the current user's data rules do not cover are moved to the invalid
                    // list with a message naming the operation, and their resource is released for
                    // this operation key. Example: selected tasks 1, 2 and 3 with the rule
                    // returning {1, 3} leaves 1 and 3 valid and moves 2 to invalid.
                    String permissionItemId = formOperate.getPermissionItemId();
                    PayrollTaskHelper.getPermItemName(permissionItemId);
                    EntityMetadataCache.getDataEntityType("hsas_calpayrolltask").getDisplayName().getLocaleValue();
                    // 获取符合数据规则的任务
                    Set<Long> fitDataRuleTasks = CalPersonListHelper.getFitDataRuleIds(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
                            "hsas_calpayrolltask", permissionItemId, listSelectedData.getPrimaryKeyValues());

                    Iterator<CalPayRollTask> iterator = this.calPayRollTaskContext.getValidDatas().iterator();
                    while (iterator.hasNext()) {
                        CalPayRollTask calPayRollTask = iterator.next();
                        Long calPayRollTaskId=calPayRollTask.getCalPayRollTaskId();
                        if (fitDataRuleTasks.contains(calPayRollTaskId)) {
                            continue;
                        }
                        calPayRollTask.setCalPayRollTaskValidatorErrorMsg(String.format(
                                ResManager.loadKDString("您没有“%s”“薪资核算任务”的数据规则权限，请联系管理员。",
                                        "AbstractCalPayRollTaskList_18","swc-hsas-formplugin"), formOperate.getOperateName()));
                        iterator.remove();
                        this.calPayRollTaskContext.getInvalidDatas().add(calPayRollTask);
                        // 资源管理
                        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTaskId), calPersonOperationEnum.getOperationKey());
                    }
                }
                //没有有效数据，提示验证失败原因，直接退出
                if (isSelectData() && this.calPayRollTaskContext.getValidDatas().size() <= 0) {
                    // Removing the page-cached context keeps a later callback pass from restoring
                    // a run that was cancelled.
                    this.cancelOperation(args);
                    this.getView().getPageCache().remove("calPayRollTaskContext");
                    return;
                }
            }
        }

        // Collects tasks whose per-task check asked for a second confirmation; doValidate fills it
        // only on the first pass.
        List<CalPayRollTask> confirmDatas = new ArrayList<>(10);
        if (!formOperate.getOption().tryGetVariableValue("CallBackInvoke", new RefObject())) {
            doValidate(args, confirmDatas);
        }
        //没有有效数据，提示验证失败原因，直接退出
        if (isSelectData() && this.calPayRollTaskContext.getValidDatas().size() <= 0) {
            // This check runs again because doValidate may have moved every remaining task to the
            // invalid list.
            this.cancelOperation(args);
            this.getView().getPageCache().remove("calPayRollTaskContext");
            return;
        }

        // 将上下文和页面ID记录到应用缓存
        ISWCAppCache iswcAppCache = SWCAppCache.get("CalPayRollTaskOperationTest" + getView().getPageId());
        iswcAppCache.put("calPayRollTaskContext", SerializationUtils.toJsonString(calPayRollTaskContext));
        iswcAppCache.put("pageId", getView().getPageId());

        // 校验完成后, 初始化核算任务的起始时间
        this.calPayRollTaskContext.setStartTime(new Date());

        // Written after setStartTime so a callback pass that restores the context keeps the start
        // time of the validated run.
        this.getView().getPageCache().put("calPayRollTaskContext", SerializationUtils.toJsonString(this.calPayRollTaskContext));

        // In the confirmation branch args is not cancelled here; any cancelling or re-invocation
        // is left to showConfirm.
        if (confirmDatas.size() > 0) {
            //显示二次确认框
            showConfirm(confirmDatas);
        }
        else {
            //流程执行
            if(!isSelectData() || calPayRollTaskContext.getValidDatas().size() > 0) {
                // execute() is called and the platform operation is cancelled, so the per-task
                // work happens through this plugin rather than the form operation itself.
                if(!args.cancel){
                    execute();
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Runs after any operation but acts only on handled ones. If any entry carries error code
     * "datamutex", the platform's result message is hidden for the whole result. Every entry is
     * cast to OperateErrorInfo.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if(!this.operationKey().contains(calPersonOperationEnum)){
            // 非操作处理结果
            return;
        }
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            OperateErrorInfo operateErrorInfo= (OperateErrorInfo)iOperateInfo;
            String errorCode = operateErrorInfo.getErrorCode();
            if(SWCStringUtils.equals("datamutex", errorCode)){
                operationResult.setShowMessage(false);
                break;
            }
        }
    }

    /**
     * "processCloseCallBack" comes from the progress board opened in openProcessHandler. A
     * non-null, non-Map return value is passed on to the result form; a Map return ends the flow
     * with no form. Closing the result form triggers a list refresh.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();

        switch (actionId) {
            case "processCloseCallBack":
                if (returnData != null) {
                    // 流程进度信息
                    FormShowParameter formShowParameter = CalPayRollTaskCalHelper.getModalFormShowParameter("hsas_caloperationresult");
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "hsas_caloperationresult"));
                    if (returnData instanceof Map) {
                        return;
                    } else {
                        formShowParameter.setCustomParam("calPayRollTaskContext", returnData);
                    }
                    getView().showForm(formShowParameter);
                }
                break;
            case "hsas_caloperationresult":
                // 批量核算流程结束后刷新界面
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * 处理个别任务信息的提示消息
     */
    @Override
    protected void cancelOperation(BeforeDoOperationEventArgs args) {
        // Cancels the platform operation and reports why each task in the invalid list was
        // rejected.
        args.setCancel(true);
        this.showErrMsg();
    }

    /**
     * 展示任务错误信息
     */
    protected void showErrMsg() {
        // One message is shown as a tip. Zero or several go to an operation-result form whose
        // summary carries the invalid count; for example 3 invalid tasks produce a form listing
        // three messages.
        List<CalPayRollTask> invalidDatas = this.calPayRollTaskContext.getInvalidDatas();
        ArrayList<String> failMessages = new ArrayList<>(10);
        for (CalPayRollTask invalidData : invalidDatas) {
            failMessages.add(invalidData.getCalPayRollTaskValidatorErrorMsg());
        }
        if (failMessages.size() == 1) {
            getView().showTipNotification(failMessages.get(0));
        } else {
            //所有任务都不符合操作处理条件，统一展示操作结果
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    calPersonOperationEnum.getOperationName(),
                    MessageFormat.format(ResManager.loadKDString("共{0}个核算任务，均不符合处理条件。", "AbstractCalPayRollTaskList_12","swc-hsas-formplugin"), invalidDatas.size(), invalidDatas.size()),
                    failMessages);
            getView().showForm(parameters);
        }
    }

    /**
     * 校验核算任务选中数据
     * @param listSelectedData
     * @return 是否需要取消操作
     */
    protected boolean singleCalPayRollTaskValidator(ListSelectedRowCollection listSelectedData) {
        // Only unaudit and disapprove are limited to one task; a single selection, an empty
        // selection or any other operation returns false.
        if (listSelectedData.size() > 1) {
            switch (calPersonOperationEnum) {
                case OP_UNAUDIT:
                case OP_DISAPPROVE:
                    // 当选中核算任务多于1个时，给出提示信息
                    getView().showTipNotification(String.format(Locale.ROOT,ResManager.loadKDString("请单选核算任务%s。", "AbstractCalPayRollTaskList_11","swc-hsas-formplugin"),
                            calPersonOperationEnum.getOperationName()));
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Hook for subclasses; returning false makes beforeDoOperation cancel and release the
     * selection's lock.
     */
    public boolean doValidateChooseData() {
        return true;
    }

    /**
     * Validates each valid task in place through the iterator, so removals change the context's
     * own valid list. The history-type check runs first, then the subclass check
     * beforeDoOperation(args, task), then afterDoValidator routes the task by its cancel flag.
     */
    private void doValidate(BeforeDoOperationEventArgs args, List<CalPayRollTask> confirmDatas){
        List<CalPayRollTask> validDatas = this.calPayRollTaskContext.getValidDatas();
        Iterator<CalPayRollTask> iterator = validDatas.iterator();
        List<CalPayRollTask> invalidDatas = this.calPayRollTaskContext.getInvalidDatas();

        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();

        while (iterator.hasNext()) {
            CalPayRollTask calPayRollTask = iterator.next();
            // 校验  历史数据类型的核算任务不能操作的逻辑
            boolean checkResult = checkTaskType(optKey, calPayRollTask);
            if(!checkResult) {
                // 不符合的，移除validDatas 加到 invalidDatas 中
                iterator.remove();
                invalidDatas.add(calPayRollTask);
                continue;
            }

            try {
                // Any exception from the per-task check moves only that task to invalid, records
                // the message on the task and in validateCauseOfFailure, and releases its
                // resource; the loop continues with the next task.
                this.beforeDoOperation(args, calPayRollTask);
            } catch (Exception exception) {
                logger.error("核算任务批量操作业务校验异常", exception);
                calPayRollTask.setCalPayRollTaskValidatorErrorMsg(exception.getMessage());
                iterator.remove();
                invalidDatas.add(calPayRollTask);
                this.calPayRollTaskContext.getValidateCauseOfFailure().add(exception.getMessage());
                // 资源管理
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
                continue;
            }
            this.afterDoValidator(args, confirmDatas, iterator, invalidDatas, calPayRollTask);
        }

        // 参数使用完后从操作选项中移除
        OperateOption option = formOperate.getOption();
        // Keys are copied into a new list first because removing variables while iterating the
        // live key set would change the map during iteration.
        new ArrayList<>(option.getVariables().keySet()).forEach(option::removeVariable);
    }

    /**
     * 校验  历史数据类型的核算任务不能操作的逻辑
     * @param optKey
     * @param calPayRollTask
     * @return 如果不符合，返回false
     */
    private boolean checkTaskType(String optKey, CalPayRollTask calPayRollTask) {
        // 任务类型不为2（历史数据）的, 不需要校验
        if(!SWCStringUtils.equals(calPayRollTask.getTaskType(), "2")){
            return true;
        }
        // Only task type "2" reaches here, and only the keys in hisTaskBanOpKeySet are rejected;
        // other operations on such tasks pass.
        String errorMsg = null;
        // 校验历史数据类型的任务不能操作的按钮
        if(hisTaskBanOpKeySet.contains(optKey)){
            // The message is recorded both on the task and in the context's failure list, and the
            // resource is released at once because the task will not be processed.
            errorMsg = ResManager.loadKDString("历史数据导入类型的核算任务仅允许查询和发布工资条。", "AbstractCalPayRollTaskList_17","swc-hsas-formplugin");
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(errorMsg);
            this.calPayRollTaskContext.getValidateCauseOfFailure().add(errorMsg);
            // 资源管理
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
            return false;
        }
        return true;
    }

    private void afterDoValidator(BeforeDoOperationEventArgs args, List<CalPayRollTask> confirmDatas, Iterator<CalPayRollTask> iterator,
        List<CalPayRollTask> invalidDatas, CalPayRollTask calPayRollTask) {
        // Cancel moves the task to invalid and releases it. Confirm resets the flag to OK and
        // queues the task for showConfirm while leaving it in the valid list. Any other value
        // copies the option variables into the task's parameters.
        if (calPayRollTask.getCancelEnum() == CalPayRollTask.CancelEnum.Cancel) {
            iterator.remove();
            invalidDatas.add(calPayRollTask);
            this.calPayRollTaskContext.getValidateCauseOfFailure().add(calPayRollTask.getCalPayRollTaskValidatorErrorMsg());
            // 资源管理
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
        } else if (calPayRollTask.getCancelEnum() == CalPayRollTask.CancelEnum.Confirm) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.OK);
            confirmDatas.add(calPayRollTask);
        } else {
            // 提取当前操作的参数, 后续直接invoke操作
            OperateOption option = ((FormOperate) args.getSource()).getOption();
            // The request's option variables are copied into the task's own parameter map, and
            // doInvokeOperation rebuilds an OperateOption from that map for every task. They are
            // removed from the shared option once every task has been validated, so they do not
            // leak into the form operation that runs on.
            option.getVariables()
                .forEach((key, value) -> calPayRollTask.getOperationParam().put(key, value));
        }
    }

    public void doOperation() {
        // 执行核算
        // 1. 初始化进度条句柄
        this.createProcessHandler();
        // 2. 执行具体核算的invoke
        this.invokeOperation();
        // 3. 更新进度条的无效数据
        List<CalPayRollTask> invalidDatas = this.calPayRollTaskContext.getInvalidDatas();
        // Invalid tasks are reported to the progress handler as all failed. For example, an
        // invalid task with 120 calc persons gives update(0, 120), so the board totals include
        // tasks that never ran.
        for (CalPayRollTask invalidData : invalidDatas) {
            int calPersonCount = CalPayRollTaskCalHelper.getCalPersonCount(invalidData.getCalPayRollTaskId());
            invalidData.setCountCalPersons(calPersonCount);
            this.processHandler.update(0, calPersonCount, this.calPayRollTaskContext.getTraceId(), invalidData.getCalPayRollTaskId());
        }
        // 4. 返回进度条显示
        this.openProcessHandler();
    }

    /**
     * 各个核算任务调用的方法
     */
    protected void invokeOperation() {
        // Subclasses can override this to change how tasks are dispatched; the default runs
        // doInvokeOperation over every valid task.
        doInvokeOperation();
    }

    /**
     * 对上下文中的所有有效任务逐个执行操作
     */
    protected void doInvokeOperation(){
        // The field may be null when this is called outside beforeDoOperation, so it falls back to
        // getCalPayRollTaskContext; with no context at all nothing runs.
        if(calPayRollTaskContext == null){
            calPayRollTaskContext = this.getCalPayRollTaskContext();
        }

        if(calPayRollTaskContext == null){
            return;
        }

        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        // Each task is handed to the thread pool, and the loop returns without waiting for any
        // task to finish.
        for (CalPayRollTask validData : validDatas) {
            List<Long> calPersons = validData.getCalPersons();
            doInvokeOperation(calPersons, validData);
        }
    }

    protected void openProcessHandler(){
        // The "processCloseCallBack" id ties the progress board back to the matching case in
        // closedCallBack.
        Map<String, Object> param = new HashMap<>(2);
        param.put("closeCallBack", new CloseCallBack(this, "processCloseCallBack"));
        param.put("calPayRollTaskContext", SerializationUtils.toJsonString(calPayRollTaskContext));
        processHandler.open(this.getView(), String.format(Locale.ROOT,ResManager.loadKDString("薪资核算%s看板", "AbstractCalPayRollTaskList_0","swc-hsas-formplugin"),
                calPersonOperationEnum.getOperationName()), param);
    }

    /**
     * 在线程池中按5000条一批对核算人员执行操作
     * @param calPersons
     * @param calPayRollTask
     */
    protected void doInvokeOperation(List<Long> calPersons, CalPayRollTask calPayRollTask) {
        // The option, operation key and task ID are built on the calling thread and captured by
        // the pool task, so each task runs with its own OperateOption rebuilt from its copied
        // parameters.
        Long calPayRollTaskId=calPayRollTask.getCalPayRollTaskId();
        Map<String, String> operationParams = calPayRollTask.getOperationParam();
        OperateOption operateOption = OperateOption.create();
        operationParams.forEach(operateOption::setVariableValue);
        String operationKey = calPersonOperationEnum.getOperationKey();

        SWCThreadPoolFactory.getPayrolltaskOpThreadpool().execute(() -> {
            long startTime = System.currentTimeMillis();

            OperationServiceImpl opImpl = new OperationServiceImpl();

            // A null person list means the task carried none, so IDs are queried on the pool
            // thread under the current data rules. An empty result reports zero progress and
            // releases the task without calling the operation.
            List<Long> calPersonIds = calPersons;
            if (calPersonIds == null) {
                calPersonIds = this.getCalPersonIds(calPayRollTask);
            }

            if(calPersonIds.size() == 0 ){
                // 更新进度条
                processHandler.update(0, 0, this.calPayRollTaskContext.getTraceId(), calPayRollTaskId);
                // 资源管理  核算任务结束
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), operationKey);
                return;
            }

            // For example, 12,000 IDs give batches of 5000, 5000 and 2000, each sent as one local
            // operation call in sequence on this pool thread.
            List<List<Long>> partitionIds = Lists.partition(calPersonIds, 5000);

            for (List<Long> partitionId : partitionIds) {
                long invokeTime = System.currentTimeMillis();
                Long[] partCalPersonIds = new Long[partitionId.size()];
                invokeOp(calPayRollTaskId, operateOption, operationKey, opImpl, partitionId.size(), partitionId.toArray(partCalPersonIds));
                logger.info("invoke {} op cost：{}", calPersonOperationEnum.getOperationName(), System.currentTimeMillis() - invokeTime);
            }
            // 核算任务结束，更新任务状态
            PayrollTaskHelper.updateCalPayRollTaskStatus(calPayRollTask.getCalPayRollTaskId());
            // 资源管理  核算任务结束
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), operationKey);
            logger.info("invoke {} 耗时：{}", calPersonOperationEnum.getOperationName(), System.currentTimeMillis() - startTime);
        });
    }

    /**
     * Runs the operation on one batch and reports its success and failure counts. A null ID array
     * counts the whole batch as failed without calling the operation.
     */
    protected void invokeOp(Long calPayRollTaskId, OperateOption operateOption, String operationKey, OperationServiceImpl opImpl, int total, Object[] ids){
        if(ids == null){
            logger.error("invoke {} fail：cause calPersons is empty", operationKey);
            processHandler.update(0, total, this.calPayRollTaskContext.getTraceId(), calPayRollTaskId);
            return;
        }

        int successCount = 0;
        int failCount;
        try{
            // Runs locally against hsas_calperson. Success is the size of the returned success PK
            // list and the rest of the batch counts as failed; for example, 5000 IDs with 4980
            // successes report update(4980, 20).
            OperationResult operationResult = opImpl.localInvokeOperation(operationKey, "hsas_calperson",
                    ids, operateOption);


            handelOperationResult(operationResult, calPayRollTaskId);

            successCount = operationResult.getSuccessPkIds().size();

            failCount = ids.length - successCount;

        }catch (Exception exception){
            // On an exception the whole batch counts as failed. The message joins the same
            // traceId_taskId + "opfail" set in the SWC_PAYROLL_TASK cache that
            // handelOperationResult fills, so both sources merge into one deduplicated set.
            ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
            //将错误信息记录到缓存中 key = 任务追踪号+任务ID+opfail
            HashSet<String> errorInfos = (HashSet)appCache.get(this.calPayRollTaskContext.getTraceId()+"_"+calPayRollTaskId+"opfail", HashSet.class);
            if(errorInfos == null){
                errorInfos = new HashSet<>(16);
            }
            errorInfos.add(exception.getMessage());
            appCache.put(this.calPayRollTaskContext.getTraceId()+"_"+calPayRollTaskId+"opfail", errorInfos);

            failCount = ids.length;
            logger.error("calPayRollTask operation error {}", exception.getMessage());
        }

        // 更新进度
        processHandler.update(successCount, failCount, this.calPayRollTaskContext.getTraceId(), calPayRollTaskId);

    }

    /**
     * 处理操作结果，将结果信息记录到和该核算任务相关的缓存中，以便后续取用
     * @param operationResult
     * @param calPayRollTaskId
     */
    public void handelOperationResult(OperationResult operationResult, Long calPayRollTaskId) {
        //处理单次操作的错误信息，将其记录到 专门用于单次操作的缓存中（任务追踪号+任务ID+opfail）
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Reads and rewrites the per-task error set keyed by trace ID and task ID. Because it is a
        // set, the same message repeated across persons or batches is kept once.
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        HashSet<String> errorInfos = (HashSet)appCache.get(this.calPayRollTaskContext.getTraceId()+"_"+calPayRollTaskId+"opfail", HashSet.class);
        if(errorInfos == null){
            errorInfos = new HashSet<>(allErrorOrValidateInfo.size());
        }
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo){
            String errorMessage = iOperateInfo.getMessage();
            // Text up to the first full-width colon is dropped. For example, "人员A：工资未计算" stores
            // "工资未计算". Otherwise the text is cut at the first ": ", and anything else is stored as
            // is.
            if(errorMessage.contains("：")){
                errorInfos.add(errorMessage.substring(errorMessage.indexOf('：')+1));
            } else if(errorMessage.contains(": ")){
                errorInfos.add(errorMessage.substring(errorMessage.indexOf(": ")+1));
            } else{
                errorInfos.add(errorMessage);
            }
        }
        appCache.put(this.calPayRollTaskContext.getTraceId()+"_"+calPayRollTaskId+"opfail", errorInfos);
    }

    /**
     * Persons are filtered by task ID and the user's data-rule filters. A null filter list or a
     * failing lookup adds 1 != 1, so the query returns no rows; an empty selectProperty falls back
     * to "id".
     */
    protected DynamicObject[] queryCalPersons(String selectProperty, CalPayRollTask calPayRollTask) {
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("caltask", "=", calPayRollTask.getCalPayRollTaskId());
        try {
            // 按当前用户的数据规则过滤核算人员
            List<QFilter> qFilterList =SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                "/UHMBBGZQ65X",
                "hsas_calperson",
                "47150e89000000ac");
            if (qFilterList != null) {
                for (QFilter qFilter : qFilterList) {
                    calPersonFilter.and(qFilter);
                }
            } else {
                //没有权限，过滤出空
                calPersonFilter.and(new QFilter("1", "!=", 1));
            }
        } catch (Exception ex) {
            logger.error("invoke hrcs IHRCSDataPermissionService error", ex.getMessage());
            calPersonFilter.and(new QFilter("1", "!=", 1));
        }
        if (SWCStringUtils.isEmpty(selectProperty)) {
            selectProperty = "id";
        }
        long startTime = System.currentTimeMillis();
        DynamicObject[] calPersonArr = swcDataServiceHelper.query(selectProperty, new QFilter[]{calPersonFilter});
        logger.info("queryCalPersons cost：{}", System.currentTimeMillis() - startTime);
        return calPersonArr;
    }
    /**
     * Unlike queryCalPersons, a null rule filter here adds no restriction, so every person of the
     * task is returned; only a failing lookup forces an empty result.
     */
    protected DynamicObject[] queryCalPersonsToCost(String selectProperty, CalPayRollTask calPayRollTask) {
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_calperson");
        // 按照任务id进行过滤
        QFilter calPersonFilter = new QFilter("caltask", "=", calPayRollTask.getCalPayRollTaskId());
        try {
            long currUserId = RequestContext.get().getCurrUserId();
            // 按成本分配明细中薪资档案属性的数据规则过滤
            QFilter qFilter =SWCPermissionServiceHelper.getDataRuleForBdProp(
                currUserId,
                "1ANC8T4UC434",
                "pcs_allotdetail",
                "salaryfile",
                "47150e89000000ac");
            if (qFilter != null) {
                    calPersonFilter.and(qFilter);
            }
        } catch (Exception ex) {
            logger.error("invoke hrcs IHRCSDataPermissionService error", ex.getMessage());
            calPersonFilter.and(new QFilter("1", "!=", 1));
        }
        if (SWCStringUtils.isEmpty(selectProperty)) {
            selectProperty = "id";
        }
        long startTime = System.currentTimeMillis();
        DynamicObject[] calPersonArr = swcDataServiceHelper.query(selectProperty, new QFilter[]{calPersonFilter});
        logger.info("queryCalPersons cost：{}", System.currentTimeMillis() - startTime);
        return calPersonArr;
    }

    /**
     * 通过核算任务查询可操作核算人员
     * @param calPayRollTask
     * @return 核算人员
     */
    protected DynamicObject[] queryCalPersonsAndSetCalPersonIds(String selectProperty, CalPayRollTask calPayRollTask) {
        // Also stores the returned IDs and their count on the task, so a later doInvokeOperation
        // uses them instead of querying again.
        DynamicObject[] calPersonArr = this.queryCalPersons(selectProperty, calPayRollTask);
        setCalPersonIds(calPersonArr, calPayRollTask);
        return calPersonArr;
    }
    protected DynamicObject[] queryCalPersonsAndSetCalPersonIdsToCost(String selectProperty, CalPayRollTask calPayRollTask) {
        DynamicObject[] calPersonArr = this.queryCalPersonsToCost(selectProperty, calPayRollTask);
        setCalPersonIds(calPersonArr, calPayRollTask);
        return calPersonArr;
    }

    private void setCalPersonIds(DynamicObject[] calPersonArr, CalPayRollTask calPayRollTask) {
        // Reads "id" from each row, so any selectProperty passed to the callers must include id.
        // The task's person list and count are replaced, not merged.
        List<Long> calPersonIds = new ArrayList<>(10);
        for (DynamicObject calPersonDy : calPersonArr) {
            calPersonIds.add(calPersonDy.getLong("id"));
        }
        calPayRollTask.setCalPersons(calPersonIds);
        calPayRollTask.setCountCalPersons(calPersonIds.size());
    }

    /**
     * 获取所有核算任务id
     *
     * @return 有效核算任务id
     */
    protected List<Long> getCalTaskIds() {
        // Reads the context through getCalPayRollTaskContext rather than the field, and returns
        // valid tasks only.
        List<Long> calTaskIdList = new ArrayList<>(10);

        CalPayRollTaskContext calPayRollTaskContext = this.getCalPayRollTaskContext();
        for (CalPayRollTask validData : calPayRollTaskContext.getValidDatas()) {
            calTaskIdList.add(validData.getCalPayRollTaskId());
        }

        return calTaskIdList;
    }

    /**
     * 通过核算任务查询可操作核算人员
     *
     * @param calPayRollTask
     * @return 核算人员id
     */
    protected List<Long> getCalPersonIds(CalPayRollTask calPayRollTask) {
        // Same data-rule filtering as queryCalPersons, but it loads only "id" through
        // queryOriginalArray. doInvokeOperation uses it when a task carries no person list.
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("caltask", "=", calPayRollTask.getCalPayRollTaskId());
        try {
            // 按当前用户的数据规则过滤核算人员
            List<QFilter> qFilterList =
                SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X",
                    "hsas_calperson",
                    "47150e89000000ac");
            if (qFilterList != null) {
                for (QFilter qFilter : qFilterList) {
                    calPersonFilter.and(qFilter);
                }
            } else {
                //没有权限，过滤出空
                calPersonFilter.and(new QFilter("1", "!=", 1));
            }
        } catch (Exception ex) {
            logger.error("invoke hrcs IHRCSDataPermissionService error", ex);
            calPersonFilter.and(new QFilter("1", "!=", 1));
        }

        long startTime = System.currentTimeMillis();
        DynamicObject[] calPersonArr = swcDataServiceHelper.queryOriginalArray("id", new QFilter[]{calPersonFilter});
        logger.info("queryCalPersonIds cost：{}", System.currentTimeMillis() - startTime);

        List<Long> calPersonIds = new ArrayList<>(10);
        for (DynamicObject calPersonDy : calPersonArr) {
            calPersonIds.add(calPersonDy.getLong("id"));
        }

        return calPersonIds;
    }
}
