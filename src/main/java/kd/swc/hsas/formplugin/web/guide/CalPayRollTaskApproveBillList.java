/*
 * Handles two actions on a payroll-calculation task list: generating salary approval bills and
 * viewing the bills already linked to tasks. Viewing checks permission, keeps the selected tasks
 * that have at least one approval bill, and opens the approval bill list preset with their
 * numbers. Generating runs in stages. doValidateChooseData requires one organization and one
 * currency and runs extension pre-validation. beforeDoOperation checks the after-calculation
 * scheme and the task status, and showConfirm opens a modal listing eligible calculation persons.
 * closedCallBack turns the modal's result into operation parameters and re-invokes the operation,
 * and invokeOperation then runs it per task in batches on a thread pool. The stages share state
 * through the page cache key createApproveBillParams and the valid and invalid lists of
 * calPayRollTaskContext.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillValidateEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.approve.ICreateApproveBillExtService;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.formplugin.web.approve.CreateApproveBillExtPlugin;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Only OP_CREATEAPPROVE and OP_SHOWAPPROVEDETAIL are handled here; every switch falls through to a
 * no-op for any other operation.
 */
public class CalPayRollTaskApproveBillList extends AbstractCalPayRollTaskList {

    private static final Log logger = LogFactory.getLog(CalPayRollTaskApproveBillList.class);

    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        // 生成审批单
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CREATEAPPROVE);
        // 查询审批单
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_SHOWAPPROVEDETAIL);
        return calPersonOperationEnums;
    }

    /**
     * Only viewing is gated here, by the approval bill query permission item; creation always
     * reports true at this point and is checked later, per task, in beforeDoOperation.
     */
    @Override
    protected boolean hasPerm(CalPersonOperationEnum calPersonOperationEnum) {
        switch (calPersonOperationEnum){
            case OP_SHOWAPPROVEDETAIL:
                return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
                        "/UHMBBGZQ65X", "hsas_approvebill", "47150e89000000ac");
            default:
                return true;
        }
    }

    @Override
    protected void execute() {
        switch (calPersonOperationEnum) {
            case OP_SHOWAPPROVEDETAIL:
                showApproveDetail();
                break;
            case OP_CREATEAPPROVE:
                // The flag is stored before doOperation runs so the inherited flow can tell that
                // this pass performs the operation.
                getPageCache().put("invokeOperation", "true");
                doOperation();
                break;
            default:
                break;
        }
    }

    /**
     * For creation, all selected tasks must share one organization and one currency; otherwise a
     * single notification blocks the whole batch. The organization check wins: if tasks differ in
     * both, only the organization message is shown. Example: two tasks in the same org with
     * currencies A and B give currencyIds of size 2, so the method returns false.
     */
    @Override
    public boolean doValidateChooseData() {
        boolean result = true;
        switch (calPersonOperationEnum) {
            case OP_CREATEAPPROVE:
                List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
                Set<Long> orgIds = new HashSet<>(validDatas.size());
                Set<Long> currencyIds = new HashSet<>(validDatas.size());
                List<Long> calTaskIds = new ArrayList<>(validDatas.size());
                for (CalPayRollTask validData : validDatas) {
                    calTaskIds.add(validData.getCalPayRollTaskId());
                }
                // The org and currency ids come from a fresh query by task id rather than from the
                // CalPayRollTask objects. The queried rows are also handed to the extension event.
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
                DynamicObjectCollection calTasks = helper.queryOriginalCollection("id,payrollgroup.id,payrollgroup.number,org.id,payrollgroupv.currency.id", new QFilter[]{new QFilter("id", "in", calTaskIds)});
                for (DynamicObject calTask : calTasks) {
                    orgIds.add(calTask.getLong("org.id"));
                    currencyIds.add(calTask.getLong("payrollgroupv.currency.id"));
                }
                if (orgIds.size() > 1) {
                    result = false;
                    this.getView().showErrorNotification(ResManager.loadKDString("每次只允许对同一算发薪管理组织的数据生成审批单。",
                            "CalPayRollTaskApproveBillList_2", "swc-hsas-formplugin", new Object[0]));
                } else if (currencyIds.size() > 1) {
                    result = false;
                    this.getView().showErrorNotification(ResManager.loadKDString("每次只允许对一个核算币种的数据进行生成审批单操作。","CalPayRollTaskApproveBillList_5", "swc-hsas-formplugin", new Object[0]));
                } else {
                    CreateApproveBillValidateEvent createApproveBillValidateEvent = new CreateApproveBillValidateEvent(calTasks);
                    this.createBillDoValidate(createApproveBillValidateEvent);
                    // validDatas is the context's own list, so parseDoPreValidate removes rejected
                    // tasks from the context directly.
                    result = this.parseDoPreValidate(validDatas, createApproveBillValidateEvent);
                }

            default:
                break;
        }

        return result;
    }


    /**
     * 生成审批单
     */
    @Override
    protected void invokeOperation() {
        if (calPayRollTaskContext == null) {
            calPayRollTaskContext = getCalPayRollTaskContext();
        }
        if (calPayRollTaskContext == null) {
            return;
        }

        // validDatas：可生成审批单的薪资核算任务
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();

        // The parameters were cached by openApproveView and enriched by createApproveBill with the
        // template and person choices; every key becomes an operation variable below.
        String createApproveBillParams = this.getPageCache().get("createApproveBillParams");
        Map<String,String> operationParams = JSON.parseObject(createApproveBillParams, new TypeReference<Map<String,String>>() {});

        // The work runs asynchronously, so this method returns before any bill is created.
        // Progress and lock release happen inside the loop, per task.
        SWCThreadPoolFactory.getPayrolltaskOpThreadpool().execute(() -> {
            for (CalPayRollTask validData : validDatas) {
                List<Long> calPersons = validData.getCalPersons();
                // One OperateOption is built per task and reused for all of that task's batches.
                OperateOption operateOption = OperateOption.create();
                operationParams.forEach((key, value) -> {
                    operateOption.setVariableValue(key, value);
                });
                String operationKey = calPersonOperationEnum.getOperationKey();

                OperationServiceImpl opImpl = new OperationServiceImpl();
                // Persons already chosen on the task take precedence; only when none are attached
                // are the task's persons looked up.
                List<Long> calPersonIds = calPersons;
                if (calPersonIds == null) {
                    calPersonIds = this.getCalPersonIds(validData);
                }
                // A task with no persons still reports completion to the progress handler with
                // zero counts and releases its lock, so it doesn't hold the task.
                if (calPersonIds.size() == 0) {
                    processHandler.update(0, 0, calPayRollTaskContext.getTraceId(),
                            validData.getCalPayRollTaskId());
                    PayrollTaskHelper.release("hsas_calpayrolltask",
                            String.valueOf(validData.getCalPayRollTaskId()), operationKey);
                    continue;
                }
                // Batches of at most 5000 persons, invoked one after another. Example: 12,000 ids
                // give three calls of 5000, 5000 and 2000.
                List<List<Long>> partitionIds = Lists.partition(calPersonIds, 5000);
                for (List<Long> partitionId : partitionIds) {
                    long invokeTime = System.currentTimeMillis();
                    Long[] partCalPersonIds = new Long[partitionId.size()];
                    this.invokeOp(validData.getCalPayRollTaskId(), operateOption, operationKey,
                            opImpl, partitionId.size(), partitionId.toArray(partCalPersonIds));
                    logger.info("invoke {} op cost：{}", calPersonOperationEnum.getOperationName(),
                            System.currentTimeMillis() - invokeTime);
                }
                // The task status is refreshed only after all batches for that task finish, and
                // the task lock is released last.
                PayrollTaskHelper.updateCalPayRollTaskStatus(validData.getCalPayRollTaskId());
                PayrollTaskHelper.release("hsas_calpayrolltask",
                        String.valueOf(validData.getCalPayRollTaskId()), operationKey);
            }
        });

    }

    /**
     * 通用的单据确认回调
     */
    @Override
    protected void showConfirm(List<CalPayRollTask> confirmDatas) {
        openApproveView(confirmDatas);
    }

    /**
     * Viewing approval bills returns false; every other operation, including creation, returns
     * true.
     */
    @Override
    protected boolean operationMutex() {
        boolean res = true;
        switch (calPersonOperationEnum){
            case OP_SHOWAPPROVEDETAIL:
                res = false;
                break;
            default:
                res = true;
                break;
        }
        return res;
    }

    /**
     * Runs per task. A scheme with salary approval switched off cancels the task and returns
     * early, skipping the permission and status checks below. A missing scheme or a task id that
     * is null or not positive skips the scheme check entirely.
     */
    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {

        // 核算后事项方案是否启用了薪资审批业务检查
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        if (taskId != null && taskId > 0) {
            switch (calPersonOperationEnum) {
                case OP_SHOWAPPROVEDETAIL:
                case OP_CREATEAPPROVE:
                    SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
                    DynamicObject schemeAfterCalObj = sceneService.getAfterCalObjByTask(taskId);
                    if (schemeAfterCalObj != null) {
                        boolean calapprove = schemeAfterCalObj.getBoolean("calapprove");
                        if (!calapprove) {
                            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(
                                    ResManager.loadKDString("该核算任务的核算后处理方案{0}中未启用薪资审批业务。",
                            "CalPayRollTaskApproveBillList_4", "swc-hsas-formplugin",
                                       new Object[]{schemeAfterCalObj.getString("number")}));
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        switch (calPersonOperationEnum) {
            case OP_SHOWAPPROVEDETAIL:
                // This repeats the check in hasPerm per task, so each task gets its own cancel
                // message rather than the whole action failing.
                if (!SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
                        "/UHMBBGZQ65X", "hsas_approvebill", "47150e89000000ac")) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager.loadKDString("您没有“薪资审批单”的“查询”权限。",
                            "CalPayRollTaskApproveBillList_0", "swc-hsas-formplugin", new Object[0]));
                }
                break;
            case OP_CREATEAPPROVE:
                this.dealCreateApproveInfo(calPayRollTask);
                break;
            default:
                break;
        }

    }
    /**
     * Any close that returns no data releases the distributed lock, whichever form was closed.
     * Only the approval modal's action id leads on to bill creation.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if(closedCallBackEvent.getReturnData() == null) {
            releaseDistributedLock();
            return;
        }
        String actId = closedCallBackEvent.getActionId();
        switch (actId) {
            case "calapproveviewclose":
                Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
                this.createApproveBill(returnData);
                break;
            default:
                break;
        }
    }

    /**
     * Cancel is set when the status check fails (that check has already written the message);
     * otherwise the task is marked Confirm.
     */
    private void dealCreateApproveInfo(CalPayRollTask calPayRollTask) {
        if (!this.checkCalTaskStatus(calPayRollTask)) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
        } else {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        }
    }

    /**
     * 1、核算任务已审批通过，不能再做生成审批单操作。
     *
     * @param calPayRollTask
     * @return
     */
    private boolean checkCalTaskStatus(CalPayRollTask calPayRollTask) {
        // 校验核算任务的核算状态，如果核算任务已审批通过，提示：核算任务已审批通过，不能再做生成审批单操作
        String payRollTaskStatus = calPayRollTask.getPayRollTaskStatus();
        // Only the approved state blocks creation; any other value, including null, passes.
        if (CalPayrollTaskStateEnum.APPROVALED.getCode().equals(payRollTaskStatus)) {
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(
                    ResManager.loadKDString("核算任务已审批通过，不能再做生成审批单操作。",
                            "HSASCalTableListApproveBillPlugin_10", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 弹出显示审核窗体
     * */
    private void openApproveView(List<CalPayRollTask> calPayRollTasks) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("hsas_calviewapprovebill");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setShowTitle(false);
        // 处理页面传入的核算结果明细id，过滤状态
        DynamicObject[] calPersonArr = queryCalPersonsByTasks(calPayRollTasks);
        Set<String> calPersonOnHoldSet = new HashSet<>(16);
        Map<String,String> calPersonCalTableMap = new HashMap<>(calPersonArr.length);
        // 跳过档案已废弃的记录，只保留已审核或审批不通过且未停发的核算结果
        for (DynamicObject calPersonDy: calPersonArr) {
            if ("E".equals(calPersonDy.getString("salaryfile.status"))) {
                continue;
            }
            String calStatus = calPersonDy.getString("calstatus");
            // A person goes into the map, as person id to calculation result id, only if it is
            // audited or failed approval and is not stop-paid. Persons on hold still qualify, and
            // they are also added to the on-hold set. The on-hold set does not depend on the
            // status check, so it can hold persons the map excludes.
            if ((CalStateEnum.AUDIT.getCode().equals(calStatus) || CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calStatus))
                 && !SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()),
                    calPersonDy.getString("onholdstatus"))) {
                calPersonCalTableMap.put(String.valueOf(calPersonDy.getLong("id")), String.valueOf(calPersonDy.getLong("calresultid")));
            }
            if (SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()),
                    calPersonDy.getString("onholdstatus"))) {
                calPersonOnHoldSet.add(calPersonDy.getString("id"));
            }
        }
        // When no person qualifies, each task moves from valid to invalid, its lock is released
        // and the errors are shown; no form opens.
        if (calPersonCalTableMap.size() == 0) {
            for (CalPayRollTask calPayRollTask : calPayRollTasks) {
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager.loadKDString("{0}："
                        + "只可对核算状态为“审批不通过”或“已审核”、停缓发状态为空或“已解薪”、且档案未废弃的核算记录操作生成审批单。",
                        "CalPayRollTaskApproveBillList_1", "swc-hsas-formplugin", new Object[]{calPayRollTask.getNumber()})
                );
                this.calPayRollTaskContext.getInvalidDatas().add(calPayRollTask);
                this.calPayRollTaskContext.getValidDatas().remove(calPayRollTask);

                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()),
                        calPayRollTaskContext.getCalPersonOperationEnum().getOperationKey());
            }
            this.showErrMsg();
            return;
        }
        // 获取核算任务id串
        String taskIds = this.getTaskIdsStr(calPayRollTasks);
        // 获取算发薪管理组id
        String payRollGroupIds = HSASCalApproveBillHelper.getPayRollGroupStr(calPayRollTasks);
        // 审核笔数直接传入
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // totalSize counts every queried person, including those skipped by the filters above, not
        // just the map entries.
        pageCache.put("totalSize", calPersonArr.length);
        show.setCustomParam("calPersonCalTableMap", calPersonCalTableMap);
        show.setCustomParam("calPersonOnHoldSet", JSON.toJSONString(calPersonOnHoldSet));
        show.setCustomParam("calTaskId", taskIds);
        // Organization, payroll group and rule version are read from the first task only.
        DynamicObject calTaskInfo = this.getCalTaskInfo(calPayRollTasks.get(0).getCalPayRollTaskId(), "org.id,org.name,payrollgroup,calrulev.id");
        show.setCustomParam("payrollgroupId", calTaskInfo.getLong("payrollgroup.id"));
        show.setCustomParam("orgName", calTaskInfo.getString("org.name"));
        show.setCustomParam("orgId", calTaskInfo.getLong("org.id"));
        show.setCustomParam("calRuleVid", calTaskInfo.getString("calrulev.id"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "calapproveviewclose");
        show.setCloseCallBack(closeCallBack);
        this.getView().showForm(show);
        // 把参数放缓存中
        Map<String,String> operationParam = calPayRollTasks.get(0).getOperationParam();
        operationParam.put("orgId", String.valueOf(calTaskInfo.getLong("org.id")));
        operationParam.put("payrollgroupId", String.valueOf(calTaskInfo.getLong("payrollgroup.id")));
        operationParam.put("orgName", calTaskInfo.getString("org.name"));
        operationParam.put("pageId", show.getPageId());
        operationParam.put("taskId", taskIds);
        operationParam.put("payrollgroupid", payRollGroupIds);
        // invokeOperation and createApproveBill both read this key later.
        this.getPageCache().put("createApproveBillParams", JSON.toJSONString(operationParam));
    }

    /**
     * Joins the task ids with commas and drops the trailing comma. Example: tasks 101 and 102 give
     * "101,102,", trimmed to "101,102". An empty list gives an empty string.
     */
    private String getTaskIdsStr(List<CalPayRollTask> calPayRollTasks) {
        StringBuilder sb = new StringBuilder();
        String taskIds;
        for (CalPayRollTask calPayRollTask : calPayRollTasks) {
            sb.append(calPayRollTask.getCalPayRollTaskId());
            sb.append(',');
        }
        if (sb.length() > 0) {
            taskIds = sb.substring(0, sb.length() - 1);
        } else {
            taskIds = sb.toString();
        }
        return taskIds;
    }


    /**
     * Loads the calculation persons of the given tasks, with just the fields openApproveView
     * filters on.
     */
    private DynamicObject[] queryCalPersonsByTasks(List<CalPayRollTask> calPayRollTasks) {
        List<Long> caltaskIds = calPayRollTasks.stream().map(CalPayRollTask::getCalPayRollTaskId).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("caltask", "in", caltaskIds);
        try {
            // 权限字段过滤
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
                    .getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson",
                            "47150e89000000ac");
            // A null rule list, or any error while reading it, adds the always-false condition 1
            // != 1, so the query returns nothing. An empty list adds no restriction.
            if (authorizedDataRuleQFilter != null) {
                for (QFilter qFilter : authorizedDataRuleQFilter) {
                    calPersonFilter.and(qFilter);
                }
            } else {
                calPersonFilter.and(new QFilter("1", "!=", 1));
            }
        } catch (Exception exception) {
            logger.error("invoke hrcs IHRCSDataPermissionService error", exception.getMessage());
            calPersonFilter.and(new QFilter("1", "!=", 1));
        }
        return helper.queryOriginalArray("id,onholdstatus,calstatus,calresultid,salaryfile.status", new QFilter[]{calPersonFilter});
    }

    /**
     * 查看审核
     */
    private void showApproveDetail() {
        // 判断查询权限
        boolean permFlag = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
                "/UHMBBGZQ65X", "hsas_approvebill", "0VYYLFGYBR=D");
        if (!permFlag) {
            this.getView().showErrorNotification(ResManager.loadKDString("查看审批单", "HSASCalTableListApproveBillPlugin_13",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // 已关联审批单的核算任务
        List<CalPayRollTask> approveCalPayRollTaskIds = this.getApproveCalPayRollTaskIds();
        if (approveCalPayRollTaskIds.size() <= 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("所选记录未生成审批单，无可查询数据。", "HSASCalTableListApproveBillPlugin_6",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // Task numbers, not ids, are passed to the list as defaultTaskNumbers.
        List<String> defaultTaskNumbers = new ArrayList<>(calPayRollTaskContext.getValidDatas().size());
        approveCalPayRollTaskIds.forEach(calPayRollTask -> {
            defaultTaskNumbers.add(calPayRollTask.getNumber());
        });

        // 打开审批单列表
        ListShowParameter show = new ListShowParameter();
        // 下一步要弹出的form id
        show.setBillFormId("hsas_approvebill");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("defaultTaskNumbers", defaultTaskNumbers);
        this.getView().showForm(show);
    }

    /**
     * 1、只支持生成审批单的单据
     * 2、生成审批单关联的核算任务
     */
    private List<CalPayRollTask> getApproveCalPayRollTaskIds() {
        List<CalPayRollTask> validDatas = this.calPayRollTaskContext.getValidDatas();
        List<CalPayRollTask> calTasks = new ArrayList<>(validDatas.size());
        validDatas.forEach((calPayRollTask) -> {
            // 根据核算任务关联审批单
            SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_approvebill");
            int approveBillCount = swcDataServiceHelper.count(new QFilter[]{(new QFilter("caltasks.fbasedataid", "=", calPayRollTask.getCalPayRollTaskId()))});
            if(approveBillCount > 0){
                calTasks.add(calPayRollTask);
            }
        });
        return calTasks;
    }

    /**
     * 创建审批单
     *
     * @param returnData
     */
    protected void createApproveBill(Map<String, Object> returnData) {
        IAppCache appCache = AppCache.get(this.getView().getPageId());
        appCache.remove("approveBillNo");
        appCache.remove("allCalTableIdList");
        Long approveBillTplId = (Long) returnData.get("approveBillTplId");
        Boolean isAll = (Boolean) returnData.getOrDefault("isAll", Boolean.FALSE);
        Boolean isOnHold = (Boolean) returnData.getOrDefault("isOnHold", Boolean.FALSE);
        String calPersons = (String) returnData.getOrDefault("calPersons", "");
        String errorCustomMsg = (String) returnData.getOrDefault("errorCustomMsg", "");

        // 获取审批单模板备份版本ID
        SWCDataServiceHelper approveBillTplHisHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
        QFilter approveBillTplHisFilter = new QFilter("boid", "=", approveBillTplId);
        approveBillTplHisFilter.and(new QFilter("datastatus", "=", "1"));
        // Narrows the template lookup to one history-version row of that template. Its id is sent
        // as approveBillTplHisId alongside the template id.
        BaseDataHisHelper.addHisVerFilter(approveBillTplHisFilter);
        DynamicObject approveBillTplHisDy = approveBillTplHisHelper.queryOne("id", new QFilter[]{approveBillTplHisFilter});
        Long approveBillTplHisId = approveBillTplHisDy.getLong("id");

        // This local context shadows the field and is serialized into the view's page cache so the
        // re-invoked operation can restore it.
        CalPayRollTaskContext calPayRollTaskContext = this.getCalPayRollTaskContext();
        String createApproveBillParams = this.getPageCache().get("createApproveBillParams");
        Map<String, String> operationParams = JSON.parseObject(createApproveBillParams, new TypeReference<Map<String, String>>() {});
        operationParams.put("approveBillTplId", String.valueOf(approveBillTplId));
        operationParams.put("approveBillTplHisId", String.valueOf(approveBillTplHisId));
        operationParams.put("isAll", String.valueOf(isAll));
        operationParams.put("isOnHold", String.valueOf(isOnHold));
        operationParams.put("calPersons", calPersons);
        operationParams.put("errorCustomMsg", errorCustomMsg);
        // The enriched map overwrites the cached parameters that openApproveView wrote, so
        // invokeOperation sees both sets of keys.
        this.getPageCache().put("createApproveBillParams", JSON.toJSONString(operationParams));
        this.getView().getPageCache().put("calPayRollTaskContext", SerializationUtils.toJsonString(calPayRollTaskContext));
        OperateOption option = OperateOption.create();
        // CallBackInvoke marks the re-invocation as coming from this callback rather than from the
        // user.
        option.setVariableValue("CallBackInvoke", "true");
        this.getView().invokeOperation(CalPersonOperationEnum.OP_CREATEAPPROVE.getOperationKey(), option);
    }

    /**
     * Clears the per-page app cache entries tied to this page when it is released.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
        appCache.remove("approveBillNo");
        appCache.remove("approvePersonSet");
        appCache.remove("approveFileSet");
    }

    /**
     * Wraps the default CreateApproveBillExtPlugin in an HR plugin proxy for the doPreValidate
     * extension point. Results return only through the event's cancel flag, error message and
     * per-task message map.
     */
    private void createBillDoValidate(CreateApproveBillValidateEvent event) {
        // 执行扩展插件的生成审批单前校验
        ICreateApproveBillExtService createApproveBillExtService = new CreateApproveBillExtPlugin();
        HRPluginProxy<ICreateApproveBillExtService> hrPluginProxy = HRPlugInProxyFactory.create(
                createApproveBillExtService, ICreateApproveBillExtService.class,
                "kd.sdk.swc.hsas.formplugin.extpoint.approve.ICreateApproveBillExtService#doPreValidate", null);
        hrPluginProxy.callReplaceIfPresent(service -> {
            service.doPreValidate(event);
            return null;
        });
        logger.info("end doValidate event");
    }

    /**
     * 结果解析
     *
     * @param createApproveBillValidateEvent 事件
     * @return 校验是否通过
     */
    private boolean parseDoPreValidate(List<CalPayRollTask> validDatas, CreateApproveBillValidateEvent
            createApproveBillValidateEvent) {
        boolean result;
        if (createApproveBillValidateEvent.isCancel()) {
            result = false;
            String errorMessage = createApproveBillValidateEvent.getErrorMessage();
            if (SWCStringUtils.isNotEmpty(errorMessage)) {
                this.getView().showErrorNotification(errorMessage);
            } else {
                Map<Long, String> validateResult = createApproveBillValidateEvent.getValidateResult();
                Iterator<CalPayRollTask> iterator = validDatas.iterator();
                while (iterator.hasNext()) {
                    CalPayRollTask calPayRollTask = iterator.next();
                    Long taskId = calPayRollTask.getCalPayRollTaskId();
                    calPayRollTask.setCalPayRollTaskValidatorErrorMsg(validateResult.get(taskId));
                    iterator.remove();
                    this.calPayRollTaskContext.getInvalidDatas().add(calPayRollTask);

                    PayrollTaskHelper.release("hsas_calpayrolltask",
                            String.valueOf(calPayRollTask.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
                }
                this.showErrMsg();
            }
        } else {
            result = true;
            Map<Long, String> validateResult = createApproveBillValidateEvent.getValidateResult();
            Iterator<CalPayRollTask> iterator = validDatas.iterator();
            while (iterator.hasNext()) {
                CalPayRollTask calPayRollTask = iterator.next();
                Long taskId = calPayRollTask.getCalPayRollTaskId();
                if (SWCStringUtils.isNotEmpty(validateResult.get(taskId))) {
                    calPayRollTask.setValidatorResult(false);
                    calPayRollTask.setCalPayRollTaskValidatorErrorMsg(validateResult.get(taskId));
                    iterator.remove();
                    this.calPayRollTaskContext.getInvalidDatas().add(calPayRollTask);
                    // The reason is also added to the context's failure list, which the cancel
                    // branch does not do.
                    this.calPayRollTaskContext.getValidateCauseOfFailure().add(validateResult.get(taskId));

                    PayrollTaskHelper.release("hsas_calpayrolltask",
                            String.valueOf(calPayRollTask.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
                }
            }
        }
        return result;
    }

}
