/*
 * Runs the cost-allocation operations of a payroll task list: generating allocation details,
 * opening the detail and feedback lists, and deleting allocations. A click enters
 * beforeDoOperation, which checks the user's operation permission and builds the shared
 * calPayRollTaskContext from the selected rows, or restores it from the page cache on a callback
 * run. It then runs the per-task checks through doValidate, which calls the two-argument
 * beforeDoOperation and sorts each task into valid, invalid or needing confirmation. The surviving
 * context is serialized into a page-scoped application cache and into the page cache; tasks
 * needing confirmation open a modal dialog whose closedCallBack either opens the cost allocation
 * list or reruns generation. invokeOperation sends generation asynchronously, one remote call per
 * valid task, and the checks share adapter, currency and precision values through page cache keys,
 * so the caching step must run before the checks that read them.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.service.HSASAllotExrateService;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.cost.helper.CostAllotHelper;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 人力云-薪酬福利云-薪酬核算云-核算名单-进入“成本分摊”的核算任务列表
 */
public class CalPayRollTaskCostAllotList extends AbstractCalPayRollTaskList {
    private static final Log logger = LogFactory.getLog(CalPayRollTaskCostAllotList.class);
    /**
     * Resource app name passed to ResManager for the localized messages of this class.
     */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";

    /**
     * Lists the four operations this list handles; beforeDoOperation does nothing for any other
     * operation key.
     */
    @Override
    protected List<CalPersonOperationEnum> operationKey(){
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CREATCOSTEALLOT);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEWCOSTALLOTDETAIL);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEWFEEDBACK);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_DELCOSTALLOT);
        return calPersonOperationEnums;
    }

    @Override
    protected boolean operationMutex(){
        return false;
    }
    /**
     * 按操作类型执行生成分摊明细，或打开明细列表、反馈列表
     */
    @Override
    protected void execute(){
        // Generation goes through the inherited doOperation, while the two view operations only
        // open lists; delete reaches the empty default, but beforeDoOperation never calls execute
        // for delete.
        switch (calPersonOperationEnum) {
            case OP_CREATCOSTEALLOT:
                doOperation();
                break;
            case OP_VIEWCOSTALLOTDETAIL:
                openAllotDetailList();
                break;
            case OP_VIEWFEEDBACK:
                openFeedbackList();
                break;
            default:
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The resolved enum is stored in the inherited field, so validation, execute and
        // invokeOperation in this request all switch on the same operation; an unknown key returns
        // with the operation left to the platform.
        calPersonOperationEnum = CalPersonOperationEnum.getCalOperationEnum(operateKey);
        if (calPersonOperationEnum == null) {
            return;
        }
        if(operationKey().contains(calPersonOperationEnum)){

            // 权限校验
            if(!hasPerm(calPersonOperationEnum)){
                getView().showErrorNotification(ResManager
                        .loadKDString("您没有“核算名单”的“{0}”权限。", "AbstractCalPayRollTaskList_16",
                                "swc-hsas-formplugin", new Object[] {calPersonOperationEnum.getOperationName()}));
                // Cancelling keeps the platform from running the operation after the permission
                // error.
                args.setCancel(true);
                return ;
            }

            OperateOption operateOption = formOperate.getOption();
            // The context is built only when the field is still empty; a context already set by an
            // earlier step is reused as it is.
            if (this.calPayRollTaskContext == null) {
                // A CallBackInvoke variable on the option marks a rerun from a callback, so the
                // context saved in the page cache by the earlier click is restored instead of
                // reading the selection again.
                if (operateOption.tryGetVariableValue("CallBackInvoke", new RefObject<>())) {
                    this.calPayRollTaskContext = SerializationUtils.fromJsonString(getView().getPageCache().get("calPayRollTaskContext"),
                            CalPayRollTaskContext.class);
                } else {
                    ListSelectedRowCollection listSelectedData = ((ListView) getView()).getSelectedRows();

                    // 单张核算任务成功校验：无数据，无权限，以及多账套，多任务合理场景下的异常场景
                    if (singleCalPayRollTaskValidator(listSelectedData)) {
                        args.setCancel(true);
                        return;
                    }

                    // 正常权限、合理的选中数据
                    if (isSelectData() && listSelectedData.size()<=0) {
                        getView().showTipNotification(
                                ResManager.loadKDString("请选择要执行的数据。", "AbstractCalPayRollTaskList_8",
                                        SWC_HSAS_FORMPLUGIN, new Object[0]));
                        args.setCancel(true);
                        return;
                    }

                    // Groups the selected rows by task id into CalPayRollTask objects and seeds
                    // the context with them; the valid list checked below comes from this step.
                    Map<Long, CalPayRollTask> selectCalPayRollTaskMap = CalPayRollTaskCalHelper.groupCalPayRollTask(listSelectedData);
                    initCalPayRollTaskContext(selectCalPayRollTaskMap);
                    
                    //正常权限、合理的数据，校验结果没有需要执行的数据
                    if (isSelectData() && this.calPayRollTaskContext.getValidDatas().size()<=0) {
                        // The page-cache key is removed so a later callback cannot restore this
                        // empty context. Example: two rows selected and both rejected while the
                        // context is set up leave zero valid tasks, so the operation stops here.
                        cancelOperation(args);
                        getView().getPageCache().remove("calPayRollTaskContext");
                        return;
                    }

                }
            }

            // 二次确认数据
            List<CalPayRollTask> confirmDatas = new ArrayList<>(10);

            // Per-task checks run only on a fresh click; on a callback run the restored context
            // already holds the filtered valid list, including the tasks that were confirmed.
            if(!formOperate.getOption().tryGetVariableValue("CallBackInvoke", new RefObject<>())){
                doValidate(args, confirmDatas);
            }

            //正常权限、合理并且校验成功的数据，校验结果没有需要执行的数据
            if (isSelectData() && this.calPayRollTaskContext.getValidDatas().size()<=0) {
                cancelOperation(args);
                getView().getPageCache().remove("calPayRollTaskContext");
                return;
            }

            // 成功校验的待继续执行的核算任务传递
            ISWCAppCache iswcAppCache = SWCAppCache.get("CalPayRollTaskOperationTest" + this.getView().getPageId());
            iswcAppCache.put("calPayRollTaskContext", SerializationUtils.toJsonString(this.calPayRollTaskContext));
            iswcAppCache.put("pageId", this.getView().getPageId());
            // The start time is stamped after the application-cache copy is serialized, so only
            // the page-cache copy written next carries it.
            this.calPayRollTaskContext.setStartTime(new Date());
            // closedCallBack reads this page-cache copy back when the user chooses to regenerate.
            getView().getPageCache().put("calPayRollTaskContext", SerializationUtils.toJsonString(this.calPayRollTaskContext));

            // “成本核算设置已更新”的数据，且需要展示二次确认弹窗
            if (confirmDatas.size() > 0) {
                if (SWCStringUtils.equals("donothing_createcostallot", operateKey)) {
                    showSetupIsChangedTipDialog(confirmDatas);
                }
                return;
            }

            // 不属于删除操作，且（不为选中操作，或有可执行的数据），且整个操作没有被取消
            boolean isDel = CalPersonOperationEnum.OP_DELCOSTALLOT == calPersonOperationEnum;
            // Example: generating for three tasks where one failed validation leaves two valid
            // tasks, so execute runs directly; delete never takes this path and is left to the
            // platform.
            if (!isDel && (!isSelectData() || this.calPayRollTaskContext.getValidDatas().size()>0) && !args.cancel) {
                // 未取消操作，防止二次执行，前端界面执行execute
                execute();
                // Cancelling after execute keeps the platform from running the same operation a
                // second time.
                args.setCancel(true);
            }

        }
    }

    /**
     * Checks one task for the current operation and records the outcome on the task itself (a
     * Cancel mark with a message, a Confirm mark, or nothing), which afterDoValidator then reads.
     * Returning early after a Cancel skips the operation-specific checks below.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask){

        FormOperate formOperate = (FormOperate) args.getSource();
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        // Tasks without a positive id skip the post-calculation scheme check and go straight to
        // the operation-specific checks.
        if (taskId != null && taskId > 0) {
            switch (calPersonOperationEnum) {
                case OP_CREATCOSTEALLOT:
                case OP_VIEWCOSTALLOTDETAIL:
                case OP_VIEWFEEDBACK:
                case OP_DELCOSTALLOT:
                    //若核算后处理方案未启用成本分摊业务，则该核算任务不支持添加本操作。
                    SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
                    DynamicObject schemeAfterCalObj = sceneService.getAfterCalObjByTask(taskId);
                    // A task with no post-calculation scheme passes this check; only a scheme
                    // whose costallot flag is false rejects it.
                    if (schemeAfterCalObj != null) {
                        boolean costallot = schemeAfterCalObj.getBoolean("costallot");
                        if (!costallot) {
                            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager
                                    .loadKDString("该核算任务的核算后处理方案{0}中未启用成本分摊业务。", "CalPayRollTaskCostAllotList_17",
                                            SWC_HSAS_FORMPLUGIN, new Object[] {schemeAfterCalObj.getString("number")}));
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Only generation and detail viewing have further checks; feedback viewing and delete pass
        // once the scheme check succeeds.
        switch (calPersonOperationEnum) {
            case OP_CREATCOSTEALLOT:
                validateAndSetData2Cache(formOperate,calPayRollTask);
                break;
            case OP_VIEWCOSTALLOTDETAIL:
                validateProduceAllot(calPayRollTask);
                break;
            default:
                break;
        }

    }

    /**
     * Detail viewing needs at least one calculation person with allot status B, which the error
     * texts treat as details already generated. An empty result keeps flag true and cancels the
     * task. Example: statuses A, B, A stop at the second record and the task passes.
     */
    private void validateProduceAllot(CalPayRollTask calPayRollTask){
        // 判断是否有生成分摊明细
        DynamicObject[] calPersonArr = queryCalPersonsAndSetCalPersonIdsToCost("id,salaryfile,allotstatus", calPayRollTask);
        boolean flag = true;
        for (DynamicObject calTable : calPersonArr) {
            // 校验核算人员是否存在可处理的数据，有一个符合，就不校验了
            String allotStatus = calTable.getString("allotstatus");
            if (SWCStringUtils.equals("B", allotStatus)) {
                flag = false;
                break;
            }
        }
        if (flag) {
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(
                    ResManager.loadKDString("{0}：核算任务未生成分摊明细，无对应可查询数据。", "CalPayRollTaskCostAllotList_6",
                            SWC_HSAS_FORMPLUGIN, new Object[] {calPayRollTask.getNumber()}));
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
        }
    }

    /**
     * Overrides the parent's invocation hook: generation is handed to the payroll task thread pool
     * so the request returns at once, and every other operation goes to the inherited
     * doInvokeOperation.
     */
    @Override
    protected void invokeOperation() {

        switch (calPersonOperationEnum) {
            case OP_CREATCOSTEALLOT:
                // 异步生成分摊明细
                SWCThreadPoolFactory.getPayrolltaskOpThreadpool().execute(() -> {
                    // All tasks share the context's trace id as batch id, so the remote calls made
                    // for one click carry the same batch value.
                    String batchId = this.calPayRollTaskContext.getTraceId();
                    // The lambda reads the context field when it runs on the pool thread, not when
                    // it is submitted.
                    for (CalPayRollTask validData : this.calPayRollTaskContext.getValidDatas()) {
                        Long calPayRollTaskId = validData.getCalPayRollTaskId();
                        // Each valid task triggers one generateAllotDetail call on the hscs
                        // service; apart from the task id, the arguments are the same for every
                        // task.
                        SWCMServiceUtils.invokeSWCService("hscs", "IHSCSCostAllotDetailService", "generateAllotDetail", new Object[] {calPayRollTaskId,null,null,"1", Collections.EMPTY_LIST,batchId});
                    }
                });
                break;
            default:
                // 走父类方法，删除
                doInvokeOperation();

        }
    }

    /**
     * Handles the close of the confirmation dialog opened by showSetupIsChangedTipDialog. A null
     * return value leaves right after the parent handler; any other action id, or a return value
     * that is not a map, ends by releasing the page's distributed lock.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        String actionId = event.getActionId();
        if(returnData == null) {
            return;
        }
        switch (actionId) {
            case "pcs_allotoperationresult":
                if(returnData instanceof Map) {
                    Map<String, Object> map = (Map) returnData;
                    String radiogroupfield = (String)map.get("radiogroupfield");
                    // 1 跳转到成本分摊页面
                    if(SWCStringUtils.equals("1",radiogroupfield)) {
                        ListShowParameter showParameter = new ListShowParameter();
                        showParameter.setBillFormId("pcs_costallocation");
                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        this.getView().showForm(showParameter);
                        //释放本页面的分布式锁
                        releaseDistributedLock();
                        return ;
                    }
                    // 2 继续生成分摊明细所有任务（包括“成本设置已更新”的），逻辑与点操作一样
                    this.calPersonOperationEnum = CalPersonOperationEnum.OP_CREATCOSTEALLOT;
                    // Restores the context saved by beforeDoOperation, whose valid list still
                    // holds the tasks that needed confirmation, because afterDoValidator keeps
                    // those tasks valid.
                    this.calPayRollTaskContext = SerializationUtils.fromJsonString(getView().getPageCache().get("calPayRollTaskContext"),
                            CalPayRollTaskContext.class);

                    List<CalPayRollTask> validDatas = this.calPayRollTaskContext.getValidDatas();
                    // Each task gets a fresh option filled from the page cache; since
                    // validateAndSetData2Cache overwrites the cache keys for each task that has an
                    // adapter, every task here receives the values left by the last such task.
                    for (CalPayRollTask calPayRollTask : validDatas) {
                        OperateOption option = OperateOption.create();
                        setOptionVariables(option);
                        // 将生成分摊明细所需参数放入核算任务的操作参数
                        calPayRollTask.setOperationParam(option.getVariables());
                    }
                    doOperation();
                    return ;
                }
                break;
            default:
        }
        //释放本页面的分布式锁
        releaseDistributedLock();
    }

    /**
     * 点击生成分摊明细，在此循环中做校验
     */
    private boolean validateAndSetData2Cache(FormOperate formOperate,CalPayRollTask calPayRollTask){
        
        // A CallBackInvoke run passes at once, without caching anything or running the checks.
        if (formOperate.getOption().tryGetVariableValue("CallBackInvoke", new RefObject<>())) {
            return true;
        }
        
        // 查询成本适配器并缓存到页面
        Long calTaskId = calPayRollTask.getCalPayRollTaskId();
        // The adapter's id, currency, precision and structure are cached before validate runs,
        // because validateIsExistRate and validateIsLatest read them back from the page cache.
        // When no adapter is found the keys keep earlier values, but validateAdapter rejects the
        // task before those readers run.
        DynamicObject costAdapterObj = CostAllotHelper.queryCostAdapterIdByCalTaskId(calTaskId);
        if (costAdapterObj != null) {
            String costAdapterId = costAdapterObj.getString("id");
            String amtPrecision = costAdapterObj.getString("currency.amtprecision");
            String costAdapterCurrencyId = costAdapterObj.getString("currency.id");
            String costAdapterCurrencyName = costAdapterObj.getString("currency.name");
            String costStruId = costAdapterObj.getString("coststru.id");
            getView().getPageCache().put("calTaskId", calTaskId.toString());
            getView().getPageCache().put("amtPrecision", amtPrecision);
            getView().getPageCache().put("costAdapterId", costAdapterId);
            getView().getPageCache().put("costAdapterCurrencyId", costAdapterCurrencyId);
            getView().getPageCache().put("costAdapterCurrencyName", costAdapterCurrencyName);
            getView().getPageCache().put("costStruId", costStruId);
        }

        // 一、逐个校验：生成分摊明细
        boolean checkCalTaskAllot = this.validate(calPayRollTask);
        if (!checkCalTaskAllot) {
            return false;

        }


        // 二、记录本页面生成分摊明细的核算任务
        String pageId = this.getView().getPageId();
        // Per-page set of task ids, stored as strings; the HashSet keeps each id once even when a
        // task is generated again.
        ISWCAppCache iswcAppCache = SWCAppCache.get(pageId);
        @SuppressWarnings("unchecked")
        // 存放生成分摊明细
        Set<String> cacheTaskList = iswcAppCache.get("createallottask", Set.class);
        // The first task generated on a page starts a new set.
        if (cacheTaskList == null) {
            cacheTaskList = new HashSet<>(16);

        }

        cacheTaskList.add(String.valueOf(calPayRollTask.getCalPayRollTaskId()));
        iswcAppCache.put("createallottask", cacheTaskList);

        // option传到后端去，额外验证
        setOptionVariables(formOperate.getOption());
        return true;
    }

    /**
     * 将生成分摊明细所需的页面缓存数据写入操作参数
     * @param option 操作参数
     * @return 写入后的操作参数
     */
    private OperateOption setOptionVariables(OperateOption option){
        String costAdapterId = getView().getPageCache().get("costAdapterId");
        String calTaskId = getView().getPageCache().get("calTaskId");
        String amtPrecision = getView().getPageCache().get("amtPrecision");
        String costAdapterCurrencyId = getView().getPageCache().get("costAdapterCurrencyId");
        String costStruId = getView().getPageCache().get("costStruId");
        option.setVariableValue("pageId", getView().getPageId());
        option.setVariableValue("taskId", calTaskId);
        option.setVariableValue("costAdapterCurrencyId", costAdapterCurrencyId);
        option.setVariableValue("amtPrecision", amtPrecision);
        option.setVariableValue("costStruId", costStruId);
        option.setVariableValue("costAdapterId", costAdapterId);
        // isConfirm is always the string "true".
        option.setVariableValue("isConfirm", Boolean.valueOf(Boolean.TRUE).toString());
        return option;

    }

    /**
     * Runs the generation checks in a fixed order and stops at the first that fails. From the task
     * status check onward, each failing check writes its own message and a Cancel mark on the
     * task; the last check never fails but may mark the task for confirmation.
     */
    private boolean validate(CalPayRollTask calPayRollTask) {

        // 生成分摊明细权限校验
        if (!validateGenerateAllotPerm(calPayRollTask.getCalPayRollTaskId())) {
            return false;
        }

        // 证书校验
        if(!CostAllotHelper.validateCert(calPayRollTask)){
            return false;
        }

        // 核算任务状态校验
        if (!validateCalTaskStatus(calPayRollTask)) {
            return false;
        }

        // 核算任务未绑定成本适配器处理。
        if (!validateAdapter(calPayRollTask)) {
            return false;
        }

        // 计算规则中无参与成本分摊的薪酬项目。
        if (!validateSalaryItemIsAllot(calPayRollTask)) {
            return false;
        }

        // 汇率表中未找到对应数据。
        if (!validateIsExistRate(calPayRollTask)) {
            return false;
        }

        // 当前核算任务下没有满足生成分摊明细的人员。
        if (!validateCalPersonStatus(calPayRollTask)) {
            return false;
        }

        // 未生成对应的成本分摊结构
        if (!validateCalTaskCostSetup(calPayRollTask)) {
            return false;
        }

        // 正在计算中无法生成明细
        if (!validateCostTaskStatus(calPayRollTask)) {
            return false;
        }

        //更新
        if (!validateIsLatest(calPayRollTask)) {
            return false;
        }
        return true;

    }

    /**
     * 校验生成分摊明细的操作权限及核算范围、核算组权限
     * @param calTaskId
     * @return
     */
    private boolean validateGenerateAllotPerm(long calTaskId) {
        boolean flag = true;
        // Checks the current user's operation permission on the allocation task entity first; a
        // failure is only logged, with no message set on the task.
        long currentUserId = RequestContext.get().getCurrUserId();
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(currentUserId, "1ANC8T4UC434", "pcs_allottask", "0=KX5+RE6N4W");
        if(!hasPerm){
            logger.info("generatecostdetail no perm");
            return false;
        }

        // 核算范围权限、核算组权限
        DynamicObject calTaskDy = CostAllotHelper.queryCalPalRollTaskObj(calTaskId);
        long orgId = calTaskDy.getLong("org.id");
        long payrollGroupId = calTaskDy.getLong("payrollgroup.id");
        // A null set means no restriction on that dimension; otherwise the task's org id must be
        // in the calculation-range set and its payroll group id in the group set. Example: a range
        // set of {10, 20} with org id 30 denies access even when the group matches.
        Set<Long> payRollCalSet = SWCPermissionServiceHelper
                .getPayrollCalSetByPermItem("1ANC8T4UC434", "pcs_allotdetail",
                        "47150e89000000ac");
        Set<Long> payrollGroupIdSet = SWCPermissionServiceHelper
                .getPayrollGrpSetByPermItem("1ANC8T4UC434", "pcs_allotdetail",
                        "47150e89000000ac");
        if((payRollCalSet!=null && !payRollCalSet.contains(orgId)) || (payrollGroupIdSet!=null && !payrollGroupIdSet.contains(payrollGroupId))){
            logger.info("dimvalueresult no perm");
            return false;
        }

        return flag;

    }

    /**
     * 验证核算任务的汇率日期是否存在汇率，若未找到，则提示【“{0}”汇率表中，未找到{1}日期的“{2}”兑“{3}”的汇率】
     * @return boolean
     */
    private boolean validateIsExistRate(CalPayRollTask calPayRollTask) {
        long calTaskId = calPayRollTask.getCalPayRollTaskId();
        // Both currency values come from the page cache written by validateAndSetData2Cache for
        // the current task.
        String costAdapterCurrencyId = getView().getPageCache().get("costAdapterCurrencyId");
        String costAdapterCurrencyName = getView().getPageCache().get("costAdapterCurrencyName");
        // 核算任务里面去找汇率定义和核算币别，其中汇率定义、核算币别在核算方案快照里面
        DynamicObject calTaskInfo =
                this.getCalTaskInfo(calTaskId, "payrollgroupv,exratedate");
        // The rate table and calculation currency are read through the task's payroll group
        // version, and the rate date from the task itself.
        long exrateTableId = calTaskInfo.getLong("payrollgroupv.exratetable.id");
        String exrateTableName = calTaskInfo.getString("payrollgroupv.exratetable.name");
        long calCurrencyId = calTaskInfo.getLong("payrollgroupv.currency.id");
        String calCurrencyName = calTaskInfo.getString("payrollgroupv.currency.name");
        Date exrateDate = calTaskInfo.getDate("exratedate");
        // The formatted date is used only in the error messages.
        String exrateDateStr = HRInteDateTimeUtil.formatDate("hsas_calpayrolltask","exratedate",exrateDate);

        // （1）核算币别对成本币别的汇率和（2）成本币别对核算币别的汇率
        HSASAllotExrateService allotExrateService = new HSASAllotExrateService();
        // Both directions must exist: calculation currency to adapter currency, and back. Example:
        // with currencies X and Y, a table holding X to Y but not Y to X fails on the second
        // lookup, and the message then names Y before X.
        ExchangeRateInfo calCurrency2CostCurrencyRate =
                allotExrateService.getExrate(calCurrencyId, Long.valueOf(costAdapterCurrencyId), exrateDate, exrateTableId);
        String errorTip;

        if (calCurrency2CostCurrencyRate == null) {
            errorTip = ResManager.loadKDString("“{0}”汇率表中，未找到{1}日期的“{2}”兑“{3}”的汇率。", "CalPersonCostAllotList_3", SWC_HSAS_FORMPLUGIN, new Object[] {exrateTableName, exrateDateStr, calCurrencyName, costAdapterCurrencyName});
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(errorTip);
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        }
        ExchangeRateInfo costCurrency2CalCurrencyRate =
                allotExrateService.getExrate(Long.valueOf(costAdapterCurrencyId), calCurrencyId, exrateDate, exrateTableId);
        if (costCurrency2CalCurrencyRate == null) {
            errorTip = ResManager.loadKDString("“{0}”汇率表中，未找到{1}日期的“{2}”兑“{3}”的汇率。", "CalPersonCostAllotList_3", SWC_HSAS_FORMPLUGIN, new Object[] {exrateTableName, exrateDateStr, costAdapterCurrencyName, calCurrencyName});
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(errorTip);
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        }

        return true;

    }
    /**
     * 核算任务为已审核、审批中、已审批或审批不通过状态才能生成分摊明细
     * @return boolean
     */
    private boolean validateCalTaskStatus(CalPayRollTask calPayRollTask) {
        // Only the four states accepted by checkCalTaskStatus pass; every other status code
        // cancels the task.
        if(!checkCalTaskStatus(calPayRollTask.getPayRollTaskStatus())){
            // {0}：核算任务未审核，无法生成分摊明细
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager
                    .loadKDString("{0}：核算任务未审核，无法生成分摊明细。", "CalPayRollTaskCostAllotList_4",
                            SWC_HSAS_FORMPLUGIN, new Object[] {calPayRollTask.getNumber()}));
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        }else {
            return true;
        }
    }

    /**
     * 核算任务没有成本适配器，无法生成分摊明细
     * @param calPayRollTask
     * @return
     */
    private boolean validateAdapter(CalPayRollTask calPayRollTask) {
        // The adapter is queried again instead of read from the cache, so this check does not
        // depend on earlier steps.
        Long calTaskId = calPayRollTask.getCalPayRollTaskId();
        DynamicObject costAdapterObj = CostAllotHelper.queryCostAdapterIdByCalTaskId(calTaskId);
        if(costAdapterObj == null){
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(
                    ResManager.loadKDString("{0}：核算任务所属薪资核算组没有对应的人力成本维度方案。", "CalPayRollTaskCostAllotList_3",
                            SWC_HSAS_FORMPLUGIN, new Object[] {calPayRollTask.getNumber()}));
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        }
        return true;
    }

    /**
     * 权限内无核算人员，或核算人员分摊状态均为已生成，不能生成分摊明细。
     *
     * @param calPayRollTask
     * @return boolean
     */
    private boolean validateCalPersonStatus(CalPayRollTask calPayRollTask) {
        // 1、权限内有无核算人员记录
        Long calPayRollTaskId = calPayRollTask.getCalPayRollTaskId();
        // Counts the task's calculation persons visible under the user's data rule on salary
        // files; with no rule, every person of the task counts.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("caltask", "=", calPayRollTaskId);
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter salaryFileFilter = SWCPermissionServiceHelper
                .getDataRuleForBdProp(currUserId, "1ANC8T4UC434", "pcs_allotdetail",
                        "salaryfile", "47150e89000000ac");
        if (salaryFileFilter != null) {
            calPersonFilter.and(salaryFileFilter);
        }
        int permCount = helper.count(new QFilter[] {calPersonFilter});
        if (permCount == 0) {

            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(
                    ResManager.loadKDString("当前核算任务下没有符合生成分摊明细的薪资档案。", "CalPayRollTaskCostAllotList_15",
                            SWC_HSAS_FORMPLUGIN, new Object[] {calPayRollTask.getNumber()}));
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;

        }

        // 2、有可操作的核算人员
        DynamicObject[] calPersonArr = queryCalPersonsAndSetCalPersonIdsToCost("id,salaryfile,allotstatus", calPayRollTask);
        List<Long> salaryfileIdList = new ArrayList<>(calPersonArr.length);
        for (DynamicObject calTable : calPersonArr) {
            long salaryfileId = calTable.getLong("salaryfile.id");
            String allotStatus = calTable.getString("allotstatus");
            if(!SWCStringUtils.equals("B",allotStatus)){
                salaryfileIdList.add(salaryfileId);
            }
        }

        //人员分摊状态没有可生成分摊明细的状态
        if (salaryfileIdList.size()==0) {
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(
                    ResManager.loadKDString(
                            "{0}：只有已审核且分摊状态不为已生成的核算记录，才能生成分摊明细。",
                            "CalPayRollTaskCostAllotList_5", SWC_HSAS_FORMPLUGIN,
                            new Object[] {calPayRollTask.getNumber()}));
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        }
        return true;
    }

    /**
     * 分摊明细已经生成分配单，无法重复生成。
     * @param calPayRollTask
     * @return
     */
    private boolean validateAllotBillStatus(CalPayRollTask calPayRollTask) {

        DynamicObject[] dynamicObjects = queryCostAllotByCalTask("allotbillstatus", calPayRollTask.getCalPayRollTaskId());
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            Set<String> allotBillStatusSet =
                    Arrays.stream(dynamicObjects).map(param -> param.getString("allotbillstatus"))
                            .collect(Collectors.toSet());
            if (allotBillStatusSet.contains("B")) {
                calPayRollTask.setCalPayRollTaskValidatorErrorMsg(
                        ResManager.loadKDString("分摊明细已生成分配单，无法重复生成。", "CalPayRollTaskCostAllotList_14",
                                SWC_HSAS_FORMPLUGIN, new Object[] {calPayRollTask.getNumber()}));
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                return false;
            }
        }
        return true;
    }
    /**
     * 核算任务无对应的成本分摊结构，或存在无效的成本分摊结构，无法生成分摊明细。
     *
     * @param calPayRollTask
     * @return boolean
     */
    private boolean validateCalTaskCostSetup(CalPayRollTask calPayRollTask) {

        // A missing cost allocation structure is reported first; only when one exists is it
        // checked for invalid structures.
        Long calTaskId = calPayRollTask.getCalPayRollTaskId();
        // 当前核算任务下存在成本分摊结构。
        boolean isOwnCostSetUp = CostAllotHelper.isOwnCostSetUp(calTaskId);
        if (!isOwnCostSetUp) {
            // 该核算任务没有对应的成本分摊结构。
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager
                    .loadKDString("{0}：当前核算任务无对应的成本分摊结构，请生成成本分摊结构后重试。",
                            "CalPayRollTaskCostAllotList_7", SWC_HSAS_FORMPLUGIN,
                            new Object[] {calPayRollTask.getNumber()}));
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        }


        // 当前核算任务下的成本分摊结构是否存在无效的
        boolean flag = CostAllotHelper.isOwnErrorCostSetUp(calTaskId);
        if (flag) {
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager
                    .loadKDString("{0}：当前核算任务对应的分摊结构计算任务存在无效成本分摊结构，请修改后重试。",
                            "CalPayRollTaskCostAllotList_8", SWC_HSAS_FORMPLUGIN,
                            new Object[] {calPayRollTask.getNumber()}));
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        }
        return true;
    }

    /**
     * 成本计算中，无法重复操作
     * @param calPayRollTask
     * @return
     */
    private boolean validateCostTaskStatus(CalPayRollTask calPayRollTask) {

        Long calTaskId = calPayRollTask.getCalPayRollTaskId();
        DynamicObject costAllotObj = CostAllotHelper.queryCostAllotByCalTaskId(calTaskId);
        // Only a cost allocation record with cost task status "2", reported as being calculated,
        // blocks the task; a task with no such record passes.
        if (costAllotObj != null && "2".equals(costAllotObj.getString("costtaskstatus"))) {
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager
                    .loadKDString("核算任务{0}正在计算中。", "CalPayRollTaskCostAllotList_16",
                            SWC_HSAS_FORMPLUGIN, new Object[] {calPayRollTask.getName()}));
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        }
        return true;
    }
    /**
     * 查询核算任务对应的分摊明细表
     * @param selectProperties
     * @param calTaskId
     * @return
     */
    public static DynamicObject[] queryCostAllotByCalTask(String selectProperties, Long calTaskId) {

        // Returns every allocation detail row of the task, with only the requested properties
        // loaded.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        DynamicObject[] dynamicObjects = helper
                .query(selectProperties, new QFilter[] {new QFilter("caltask", "=", calTaskId)});
        return dynamicObjects;
    }

    /**
     * 判定核算中的核算任务能否生成分摊明细
     * @param payRollTaskStatus
     */
    private boolean checkCalTaskStatus(String payRollTaskStatus) {

        // Accepts audited, in approval, approved and approval rejected codes; every other code
        // returns false.
        return SWCStringUtils.equals(CalPayrollTaskStateEnum.AUDIT.getCode(), payRollTaskStatus)
                || SWCStringUtils.equals(CalPayrollTaskStateEnum.APPROVALEDING.getCode(), payRollTaskStatus)
                || SWCStringUtils.equals(CalPayrollTaskStateEnum.APPROVALED.getCode(), payRollTaskStatus)
                || SWCStringUtils.equals(CalPayrollTaskStateEnum.APPROVALED_NOT_PASS.getCode(), payRollTaskStatus);
    }

    /**
     * 计算规则中无参与成本分摊的薪酬项目
     * @param calPayRollTask
     * @return
     */
    private boolean validateSalaryItemIsAllot(CalPayRollTask calPayRollTask){

        Long calTaskId = calPayRollTask.getCalPayRollTaskId();
        // 计算规则中参与成本分摊的薪酬项目 map: key:薪酬项目id，value:薪酬项目动态对象
        Map<Long, DynamicObject> salaryItemIdListByCalTaskId = CostAllotHelper.getSalaryItemIdListByCalTaskId(calTaskId);
        // The map holds the salary items in the task's calculation rules that take part in cost
        // allocation, keyed by item id; an empty map cancels the task.
        boolean isEmpty = salaryItemIdListByCalTaskId.isEmpty();
        if(isEmpty){
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(
                    ResManager.loadKDString("{0}：计算规则中无参与成本分摊的薪酬项目，无法生成分摊明细。", "CalPayRollTaskCostAllotList_9",
                            SWC_HSAS_FORMPLUGIN, new Object[] {calPayRollTask.getNumber()}));
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        }
        return true;
    }

    /**
     * Never rejects: it marks the task Confirm only when no allocation detail exists yet for the
     * task and the adapter settings were modified after the task's stored modify date.
     * afterDoValidator then resets the mark to OK and adds the task to the dialog. Example:
     * settings changed later but details already generated leaves the task unmarked.
     */
    private boolean validateIsLatest(CalPayRollTask calPayRollTask){

        Long calTaskId = calPayRollTask.getCalPayRollTaskId();
        // 比对方案更新时间与核算任务中的成本方案快照里面的时间，方案晚于快照，需要提示弹窗
        Date costAllocationModifyDate = CostAllotHelper.queryCostAllocationModifyDate(calTaskId);
        // The cached adapter id belongs to this task, because validateAdapter already found the
        // adapter that validateAndSetData2Cache cached.
        String costAdapterId = getView().getPageCache().get("costAdapterId");
        boolean isLaterThanCostAllocationModifyDate =
                CostAllotHelper.costCfgModifyTimeIsLaterThanCostAllocationModifyDate(Long.valueOf(costAdapterId), costAllocationModifyDate);
        // 再比对，之前生成过
        boolean flag = CostAllotHelper.existCreatedAllotDetailByTaskId(calPayRollTask.getCalPayRollTaskId());
        if(!flag & isLaterThanCostAllocationModifyDate){
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        }
        return true;
    }

    /**
     * 【分摊反馈】按钮需跳转至【分摊反馈】标准单据列表，此时该页面数据为所有分摊反馈
     */
    private void openFeedbackList() {
        ListShowParameter show = new ListShowParameter();
        // The page id is built from this list page's id, tying the feedback list to the page that
        // opened it.
        show.setPageId(getView().getPageId() + "pcs_allotfeedback");
        show.setBillFormId("pcs_allotfeedback");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(show);
    }


    /**
     * 【明细列表】按钮需跳转至【数据分摊明细】标准单据列表
     */
    private void openAllotDetailList() {
        ListShowParameter showParameter = new ListShowParameter();
        // The page id is built from this list page's id, tying the detail list to the page that
        // opened it.
        showParameter.setPageId(getView().getPageId() + "pcs_allotdetail");
        showParameter.setBillFormId("pcs_allotdetail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        ListSelectedRowCollection selectedRows = getSelectedRows();

        // Names are collected only when rows are selected, and only from the context's valid
        // tasks; after a fresh click, validateProduceAllot has already limited those to tasks with
        // generated details.
        if (!CollectionUtils.isEmpty(selectedRows)) {
            // 收集已生成分摊明细的核算任务名称
            List<String> taskNameList = new ArrayList<>(10);
            List<CalPayRollTask> validDatas = this.calPayRollTaskContext.getValidDatas();
            for (CalPayRollTask calPayRollTask : validDatas) {
                DynamicObject[] calPersonArr = queryCalPersonsAndSetCalPersonIdsToCost("id,salaryfile,allotstatus", calPayRollTask);
                for (DynamicObject calTable : calPersonArr) {
                    String allotStatus = calTable.getString("allotstatus");
                    // The break adds each task's name at most once, however many of its records
                    // have status B.
                    if(SWCStringUtils.equals("B",allotStatus)){
                        taskNameList.add(calPayRollTask.getName());
                        break;
                    }
                }

            }

            showParameter.setCustomParam("caltaskName", taskNameList);
        }
        // This parameter is passed on every opening, with or without a selection.
        showParameter.setCustomParam("allotbillStatus", "allotbill");
        getView().showForm(showParameter);
    }

    /**
     * 生成分摊明细有二次确认弹窗，需要给界面明确提示哪张单子，所以有这个方法
     * @param confirmDatas
     */
    private void showSetupIsChangedTipDialog(List<CalPayRollTask> confirmDatas) {
        // Names go into a set, so tasks with the same name appear once in the dialog.
        Set<String> changeCalTaskList = confirmDatas.stream().map(CalPayRollTask::getName).collect(Collectors.toSet());
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 外层标题隐藏
        parameter.setShowTitle(false);
        parameter.setCustomParam("costcaltask", changeCalTaskList);
        parameter.setFormId("pcs_allotoperationresult");
        // This action id is the one closedCallBack switches on.
        parameter.setCloseCallBack(new CloseCallBack(this,"pcs_allotoperationresult"));
        getView().showForm(parameter);
    }

    /**
     * 核算任务预校验，只有一部分需要单个核算任务弹窗明确查看更新
     * @param args
     * @param confirmDatas
     */
    private void doValidate(BeforeDoOperationEventArgs args, List<CalPayRollTask> confirmDatas) {
        // 对选中的核算任务进行批量的操作业务校验
        List<CalPayRollTask> validDatas = this.calPayRollTaskContext.getValidDatas();
        // An explicit iterator lets failing tasks be removed from the valid list during the loop.
        Iterator<CalPayRollTask> iterator = validDatas.iterator();
        List<CalPayRollTask> invalidDatas = this.calPayRollTaskContext.getInvalidDatas();
        CalPayRollTask calPayRollTask;
        while (iterator.hasNext()) {
            calPayRollTask = iterator.next();
            // An exception in one task's checks rejects only that task: it moves to the invalid
            // list, its message joins the failure causes, and its task lock is released, so the
            // remaining tasks are still checked.
            try {
                this.beforeDoOperation(args, calPayRollTask);
            } catch (Exception exception) {
                logger.error("核算任务批量操作业务校验异常", exception);
                calPayRollTask.setCalPayRollTaskValidatorErrorMsg(exception.getMessage());
                iterator.remove();
                invalidDatas.add(calPayRollTask);
                this.calPayRollTaskContext.getValidateCauseOfFailure().add(exception.getMessage());
                // 释放该核算任务的分布式锁
                PayrollTaskHelper.release("hsas_calpayrolltask",
                        String.valueOf(calPayRollTask.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
                continue;
            }
            this.afterDoValidator(args, confirmDatas, iterator, invalidDatas, calPayRollTask);
        }
    }

    /**
     * Applies a task's check outcome. Cancel moves it from the valid list to the invalid list,
     * records the reason and releases its task lock; Confirm keeps it valid and queues it for the
     * dialog; any other mark keeps it valid and takes the option variables written during its
     * checks.
     */
    private void afterDoValidator(BeforeDoOperationEventArgs args, List<CalPayRollTask> confirmDatas, Iterator<CalPayRollTask> iterator, List<CalPayRollTask> invalidDatas, CalPayRollTask calPayRollTask) {
        if (calPayRollTask.getCancelEnum() == CalPayRollTask.CancelEnum.Cancel) {
            // Removal goes through the iterator passed in from doValidate, so the valid list can
            // change while doValidate is still looping over it.
            iterator.remove();
            invalidDatas.add(calPayRollTask);
            this.calPayRollTaskContext.getValidateCauseOfFailure().add(calPayRollTask.getCalPayRollTaskValidatorErrorMsg());
            PayrollTaskHelper.release("hsas_calpayrolltask",
                    String.valueOf(calPayRollTask.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
        } else if(calPayRollTask.getCancelEnum() == CalPayRollTask.CancelEnum.Confirm){
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.OK);// 再次校验要重置为可操作标志
            confirmDatas.add(calPayRollTask);
        }else {
            // 将校验时写入的操作参数转存到核算任务
            OperateOption option = ((FormOperate) args.getSource()).getOption();
            // Each option variable is copied into the task's own parameter map, so the values
            // cached for this task stay with it.
            option.getVariables().forEach((key,value) -> {
                String s = (String) calPayRollTask.getOperationParam().put(key, value);
            });
            // 转存后清除，避免带入下一个核算任务
            new ArrayList<>(option.getVariables().keySet()).forEach(option::removeVariable);

        }
    }
}
