/*
 * Runs two batch actions on the selected payroll calculation tasks: publishing salary slips and
 * recovering them. For publishing, execute checks that no slip-encryption configuration lock is
 * held and that an encryption level is set, plus at least one secret key when the level is "1". It
 * then counts eligible calculation records per task and opens either a confirmation form or the
 * release form. For recovery, it counts released records and opens a second-confirmation form.
 * closedCallBack carries the flow on when those forms close, using counts, country, organization
 * ids and the eligible task list that earlier steps left in the page cache; tasks with nothing to
 * act on release their own task lock at once.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.cal.helper.PaySalarySlipHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.common.enums.ReleaseSalarySlipEnum;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 工资条发布及回收
 */
public class CalPayrollTaskSalarySlipList extends AbstractCalPayRollTaskList {
    private static final Log logger = LogFactory.getLog(CalPayrollTaskSalarySlipList.class);

    /**
     * Returns the publish and recover operations, in that order, as the operations this list works
     * with.
     */
    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CREATESALARY);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_RECOVERSALARY);
        return calPersonOperationEnums;
    }

    /**
     * Both salary-slip operations are checked against the current user's permission on
     * hsas_calperson under the given app id, using the permission item the enum carries; any other
     * operation passes with no check.
     */
    @Override
    protected boolean hasPerm(CalPersonOperationEnum calPersonOperationEnum) {
        switch (calPersonOperationEnum) {
            case OP_CREATESALARY:
            case OP_RECOVERSALARY:
                return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X", "hsas_calperson",
                        calPersonOperationEnum.getPermission());
            default:
                return true;
        }
    }

    /**
     * 发布工资条、相关工资条的批量操作
     */
    @Override
    protected void execute() {
        // 核算任务主键集合
        List<Long> calPayRollTaskIds = calPayRollTaskContext.getValidDatas().stream()
                .map(CalPayRollTask::getCalPayRollTaskId).collect(Collectors.toList());
        switch (calPersonOperationEnum) {
            // 发布工资条
            case OP_CREATESALARY://发布工资条
                // 发布工资条需要检验是否进行过工资条安全配置，否则弹出提示显示
                DLockInfo lockInfo = DLock.getLockInfo("salaryslipparameterlock");
                // A held lock under this name means the slip encryption setup is being changed, so
                // publishing stops here and the operation's own lock is released rather than left
                // held.
                if (null != lockInfo){
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("正在进行工资条数据加密方式配置，请稍后再试。",
                                    "CalPayrollTaskSalarySlipList_8", "swc-hsas-formplugin", new Object[0]));
                    releaseDistributedLock();
                    return;
                }
                // The salaryslip_encrypt parameter must hold an encryptlevel entry; a missing map
                // or missing entry ends the publish with an error and a released lock.
                Map<String, Object> map = SWCSalaryParameterServiceHelper.getSalaryParam("salaryslip_encrypt");
                String encryptLevel = "";
                String encryptType = "";
                if (map == null || map.get("encryptlevel") == null) {
                    this.getView()
                            .showErrorNotification(
                                    ResManager.loadKDString("发布工资条失败，请先进行工资条安全设置。",
                                            "CalPayrollTaskList_17", "swc-hsas-formplugin", new Object[0]));
                    releaseDistributedLock();
                    return;
                } else {
                    encryptLevel = map.get("encryptlevel").toString();
                    // The type is set to "1" whatever level was read.
                    encryptType = "1";
                    getPageCache().put("encryptlevel", encryptLevel);
                    getPageCache().put("encrypttype", encryptType);
                    // Level "1" also needs at least one hsas_secretkey row; counting with an empty
                    // filter array counts every row, so zero rows means no key exists.
                    if ("1".equals(encryptLevel)) {
                        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_secretkey");
                        QFilter[] qFilterArray = new QFilter[]{};
                        if (helper.count(qFilterArray) == 0) {
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("发布工资条失败，请先进行工资条安全设置。",
                                            "CalPayrollTaskList_15", "swc-hsas-formplugin", new Object[0]));
                            releaseDistributedLock();
                            return;
                        }
                    }
                }
                // From here the lock stays held while a form is open and is dealt with in
                // closedCallBack.
                analyzeCalTaskList(calPayRollTaskIds);
                break;
            // 回收工资条
            case OP_RECOVERSALARY:
                // 获取回收的核算记录信息
                Map<String, String> resultMap = getRecoverData(getTaskList(calPayRollTaskIds));
                // 二次确认表单
                showSecondConfirm(resultMap,calPayRollTaskIds);
                break;
            default: break;
        }
    }

    /**
     * Runs per task before the operation; a task with a null or non-positive id is left as is. For
     * both slip operations, a task whose post-calculation object has a number other than "1010_S"
     * is marked cancelled with an error message. A task with no post-calculation object passes.
     */
    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args,
                                     CalPayRollTask calPayRollTask) {
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        if (taskId == null || taskId <= 0) {
            return;
        }
        switch (calPersonOperationEnum) {
            case OP_CREATESALARY:
            case OP_RECOVERSALARY:
                // 核算后处理类型不是薪资发放时取消操作
                SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
                DynamicObject schemeAfterCalObj = sceneService.getAfterCalObjByTask(taskId);
                if (schemeAfterCalObj != null) {
                    String schemeAfterCalNumber = schemeAfterCalObj.getString("number");
                    if (!SWCStringUtils.equals("1010_S", schemeAfterCalNumber)) {
                        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                        calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager.loadKDString(
                                "该核算任务的核算后处理类型为非薪资发放，不支持进行发放及工资条相关操作。",
                                "CalPayrollTaskSalarySlipList_9", "swc-hsas-formplugin", new Object[]{schemeAfterCalObj.getString("number")}));
                    }
                }
                break;
            default: break;
        }
    }

    /**
     * 分析可发布工资条的核算任务，并显示确认或发布表单
     */
    private void analyzeCalTaskList(List<Long> calPayRollTaskIds) {
        // 所选核算任务信息
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Loads id, number, country and organization of each selected task, and the release rule
        // of each task, keyed by task id.
        QFilter qFilter = new QFilter("id", "in", calPayRollTaskIds);
        DynamicObjectCollection tasks = helper.queryOriginalCollection(
                "id,number,country.id,org.id", new QFilter[] { qFilter });
        Map<Long, ReleaseSalarySlipEnum> releaseSalarySlip = PaySalarySlipHelper
                .getReleaseSalarySlip(calPayRollTaskIds);
        // 可以发布的核算任务集合
        List<Long> enableReleaseList = new ArrayList<>(calPayRollTaskIds.size());
        // The permission filter is added to every count below, so all totals cover only records
        // the current user may see.
        List<QFilter> permFilter = PaySalarySlipHelper.getPermFilter();
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter salaryUnPayFilter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonSalaryStatusUnPayFilter();
        QFilter salaryPayedFilter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonSalaryStatusPayedFilter();
        // Running totals over all tasks: eligible records with paid status, eligible records with
        // unpaid status, and all visible records; compared after the loop to pick the next form.
        int payedTotalCount = 0;
        int unPayTotalCount = 0;
        int calPersonTotalCount = 0;
        // 核算任务国家/地区集合(防止全选核算任务时包含国家/地区不一致的核算任务)
        Set<String> countrySet = new HashSet<>(tasks.size());
        // Ends as the last task's country, which is what gets cached; blank countries are not
        // added to countrySet, so a blank last country leaves this empty even when other tasks
        // share one.
        String countryId = "";
        Set<Long> orgIdSet = new HashSet<>(16);
        for (DynamicObject task : tasks) {
            long calTaskId = task.getLong("id");
            countryId = task.getString("country.id");
            orgIdSet.add(task.getLong("org.id"));
            if (StringUtils.isNotBlank(countryId)) {
                countrySet.add(countryId);
            }
            // 多个国家/地区,所选核算任务中国家/地区不一致，无法发布工资条(针对全选的情况)
            if (countrySet.size() > 1) {
                // Checked inside the loop, so tasks seen before a second country showed up may
                // already have released their locks or joined enableReleaseList; the method
                // returns before anything is cached.
                this.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("所选核算任务中国家/地区不一致，无法发布工资条。",
                                        "CalPayrollTaskList_34", "swc-hsas-formplugin", new Object[0]));
                releaseDistributedLock();
                return;
            } else {
                int payedNum = 0;
                int unPayNum = 0;
                // A task with no entry in the rule map keeps both eligible counts at 0 and so
                // counts as not publishable, though its records still add to the total.
                ReleaseSalarySlipEnum releaseSalarySlipEnum = releaseSalarySlip.get(calTaskId);
                QFilter calTaskFilter = new QFilter("caltask.id", "=", calTaskId);
                // 核算任务中包含的核算记录
                int total = calPersonHelper.count("hsas_calperson", "id",
                        PaySalarySlipHelper.getQFilterArray(new QFilter[] { calTaskFilter }, permFilter),
                        WithDistinctable.get());
                calPersonTotalCount += total;
                // 满足发布工资条的核算记录个数
                if (releaseSalarySlipEnum != null) {
                    QFilter calStatusFilter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonFilter(releaseSalarySlipEnum);
                    // Eligible records must pass the task filter, the task's release-rule filter
                    // and either the paid or the unpaid status filter; the two counts are kept
                    // apart for the release form.
                    payedNum = calPersonHelper.count("hsas_calperson", "id",
                            PaySalarySlipHelper.getQFilterArray(new QFilter[] { calTaskFilter, calStatusFilter, salaryPayedFilter }, permFilter), WithDistinctable.get());
                    unPayNum = calPersonHelper.count("hsas_calperson", "id",
                            PaySalarySlipHelper.getQFilterArray(new QFilter[] { calTaskFilter, calStatusFilter, salaryUnPayFilter }, permFilter), WithDistinctable.get());
                }
                // Example: payedNum 0 and unPayNum 0 release this task's lock for the operation
                // key and leave it out of enableReleaseList; payedNum 2 and unPayNum 1 add it.
                if (payedNum+unPayNum == 0) {
                    // 不满足发布工资条,则直接释放掉分布式锁
                    PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                            calPersonOperationEnum.getOperationKey());
                } else {
                    enableReleaseList.add(calTaskId);
                }
                payedTotalCount += payedNum;
                unPayTotalCount += unPayNum;
            }
        }
        // No lock release here: every task already released its own lock in the loop.
        if (enableReleaseList.size() == 0) {
            getView().showErrorNotification(
                    ResManager.loadKDString("无法进行工资条发布：所选数据已发布或不发布工资条、未达到或未设置发布时点。",
                            "HSASCalTableListSalaryPlugin_7", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        List<Long> orgIdList;
        // 涉及多个组织时取有权限的组织
        if (orgIdSet.size() > 1) {
            // With several organizations, orgIdList becomes the organizations where the user holds
            // publish permission; full permission or a null result leaves it empty. With one
            // organization it is that single id.
            HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29",
                    "/UHMBBGZQ65X", "hsas_calperson",
                    CalPersonOperationEnum.OP_CREATESALARY.getPermission());
            if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                orgIdList = permOrgs.getHasPermOrgs();
            } else {
                orgIdList = new ArrayList<>(10);
            }
        } else {
            orgIdList = new ArrayList<>(orgIdSet);
        }
        // These values are read back by showReleaseSalaryViewForm, which may run in a later
        // request after the confirmation form closes; releaseSalarySlip reads enableList.
        SWCPageCache cache = new SWCPageCache(this.getView());
        cache.put("enableList", enableReleaseList);
        this.getView().getPageCache().put("unPayCount", String.valueOf(unPayTotalCount));
        this.getView().getPageCache().put("payedCount", String.valueOf(payedTotalCount));
        this.getView().getPageCache().put("countryId", countryId);
        this.getView().getPageCache().put("orgIdList", JSON.toJSONString(orgIdList));
        // Example: 10 visible records with 6 paid and 4 unpaid eligible make 10, so the release
        // form opens at once; with 7 eligible, the confirmation form shows the counts and closes
        // back with the operation key as its action id.
        if (unPayTotalCount + payedTotalCount == calPersonTotalCount) {
            showReleaseSalaryViewForm();
        } else {
            FormShowParameter parameters = PaySalarySlipHelper.getPaySalConfirm(unPayTotalCount, payedTotalCount,
                    calPersonTotalCount, "payRollTask", calPayRollTaskIds.size());
            CloseCallBack closeCallBack = new CloseCallBack(this,
                    calPayRollTaskContext.getCalPersonOperationEnum().getOperationKey());
            parameters.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameters);
        }
    }

    /**
     * Carries on after one of this list's forms closes: "isOk" true runs the step for the action
     * id, false releases the lock for any action id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();

        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        // A null return, such as a form closed without a result, does not continue; for this
        // list's own forms it releases the lock.
        if (returnData != null) {
            if ((Boolean) returnData.get("isOk")) {
                switch (actionId) {
                    // Recovery runs on every selected task id from getCalTaskIds, not only those
                    // getTaskList kept.
                    case "recoverSalarySlip":
                        // 回收工资条
                        recoverSalarySlip();
                        String msgRecover = ResManager.loadKDString("后台已开始进行工资条回收处理，请耐心等候。",
                                "CalPayrollTaskList_33", "swc-hsas-formplugin", new Object[0]);
                        this.getView().showSuccessNotification(msgRecover);
                        break;
                    case "createsalary":
                        showReleaseSalaryViewForm();
                        break;
                    case "releaseSalaryFormCloseCallBack":
                        // releaseSalarySlip returns the helper's result; false ends here without
                        // the success message.
                        if (!releaseSalarySlip(returnData))
                            return;
                        String msg = ResManager.loadKDString("后台已开始进行发布工资条处理，请耐心等候。",
                                "CalPayrollTaskList_32", "swc-hsas-formplugin", new Object[0]);
                        this.getView().showSuccessNotification(msg);
                        break;
                    default: break;
                }
            } else {
                releaseDistributedLock();
            }
        } else if ("recoverSalarySlip".equals(actionId) || "createsalary".equals(actionId)
                || "releaseSalaryFormCloseCallBack".equals(actionId)) {
            releaseDistributedLock();
        }
    }

    /**
     * 显示工资条发布表单
     */
    private void showReleaseSalaryViewForm() {
        // Rebuilds the release form from values cached by analyzeCalTaskList; Integer.parseInt
        // needs both counts there, so this must run after that method has stored them.
        IPageCache pageCache = this.getPageCache();
        String unPayCount = pageCache.get("unPayCount");
        String payedCount = pageCache.get("payedCount");
        String countryId = pageCache.get("countryId");
        String orgString = pageCache.get("orgIdList");
        FormShowParameter releaseSalaryViewForm = PaySalarySlipHelper
                .getReleaseSalaryViewForm(Integer.parseInt(unPayCount), Integer.parseInt(payedCount));
        releaseSalaryViewForm
                .setCloseCallBack(new CloseCallBack(this, "releaseSalaryFormCloseCallBack"));
        releaseSalaryViewForm.setCustomParam("countryId", countryId);
        releaseSalaryViewForm.setCustomParam("orgIdList", orgString);
        List<Long> calTaskIds = getCalTaskIds();
        // Only a single selected task gets a default slip view, looked up from its id and the
        // cached organization list; with several tasks salaryViewId is null.
        if (calTaskIds.size() == 1) {
            List<Long> orgList = new ArrayList<>(10);
            if (SWCStringUtils.isNotEmpty(orgString)) {
                orgList = JSON.parseArray(orgString, Long.class);
            }
            // 根据单一核算任务id获取工资条视图id
            releaseSalaryViewForm.setCustomParam("salaryViewId",
                    PaySalarySlipHelper.getDefaultSalarySlipView(calTaskIds.get(0), orgList));
        } else {
            releaseSalaryViewForm.setCustomParam("salaryViewId", null);
        }
        this.getView().showForm(releaseSalaryViewForm);
    }

    // 回收工资条
    /**
     * 对更新状态的核算任务进行预判，过滤出可以回收工资条的核算任务
     */
    private List<Long> getTaskList(List<Long> selectIds) {
        // Keeps the tasks that have at least one released record the user can see. Example: task A
        // with 3 released records and task B with 0 give [A], and B's task lock is released. An
        // empty result shows an error, and getRecoverData then returns null so no form opens.
        List<Long> enableTaskList = new ArrayList<>(10);
        List<QFilter> pFilter = PaySalarySlipHelper.getPermFilter();
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter salaryFilter = new QFilter("salarystatus", "=", ReleaseStateEnum.RELEASED.getCode());
        for (Long taskId : selectIds) {
            QFilter qFilter = new QFilter("caltask.id", "=", taskId);
            int enableNum = calTableHelper.count("hsas_calperson", "id",
                    PaySalarySlipHelper.getQFilterArray(new QFilter[] { qFilter, salaryFilter }, pFilter), WithDistinctable.get());
            if (enableNum == 0) {
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId),
                        calPersonOperationEnum.getOperationKey());
                continue;
            }
            enableTaskList.add(taskId);
        }
        if (enableTaskList.size() == 0) {
            String msg = ResManager.loadKDString(
                    "回收失败，所选核算任务中核算记录未发布工资条，或发布的工资条已回收或已失效。", "CalPayrollTaskList_19",
                    "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
        }
        return enableTaskList;
    }

    /**
     * 获取回收工资条信息
     */
    private Map<String, String> getRecoverData(List<Long> selectIds) {
        // Null or empty input gives null, which makes showSecondConfirm do nothing.
        if (selectIds == null || selectIds.size() == 0)
            return null;
        List<QFilter> pFilter = PaySalarySlipHelper.getPermFilter();
        Map<String, String> resultMap = new HashMap<>(3);
        int totalNum = 0;
        int enableNum = 0;
        int disenableNum = 0;
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter salaryFilter = new QFilter("salarystatus", "=", ReleaseStateEnum.RELEASED.getCode());
        QFilter qFilter = new QFilter("caltask.id", "in", selectIds);
        // Both counts keep only records whose calmainid is 0.
        qFilter.and(new QFilter("calmainid", "=", 0L));
        // 获取核算任务的核算记录总数
        totalNum = calTableHelper.count("hsas_calperson", "id",
                PaySalarySlipHelper.getQFilterArray(new QFilter[] { qFilter }, pFilter), WithDistinctable.get());
        // 可回收的个数
        enableNum = calTableHelper.count("hsas_calperson", "id",
                PaySalarySlipHelper.getQFilterArray(new QFilter[] { qFilter, salaryFilter }, pFilter), WithDistinctable.get());
        // Example: total 20 and enable 15 give disenable 5.
        disenableNum = totalNum - enableNum;
        resultMap.put("total", String.valueOf(totalNum));
        resultMap.put("enable", String.valueOf(enableNum));
        resultMap.put("disenable", String.valueOf(disenableNum));
        return resultMap;
    }

    /**
     * 回收工资条二次确认
     */
    private void showSecondConfirm(Map<String, String> resultMap,List<Long> selectIds) {
        if (resultMap == null)
            return;
        String enableNum = resultMap.get("enable");
        // No recoverable record ends the flow with an error and releases the lock.
        if ("0".equals(enableNum)) {
            String msg = ResManager.loadKDString(
                    "回收失败，所选核算任务中核算记录未发布工资条，或发布的工资条已回收或已失效。", "CalPayrollTaskList_19",
                    "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            releaseDistributedLock();
        } else {
            // The modal form gets the record counts and the number of tasks passed in; it closes
            // back into closedCallBack with action id "recoverSalarySlip".
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setCloseCallBack(new CloseCallBack(this, "recoverSalarySlip"));
            parameters.setCustomParam("totalNum", Integer.parseInt(resultMap.get("total")));
            parameters.setCustomParam("calTableNum", selectIds.size());
            parameters.setCustomParam("enable", Integer.parseInt(enableNum));
            parameters.setCustomParam("disenable", Integer.parseInt(resultMap.get("disenable")));
            parameters.setFormId("hsas_recoverconfirm");
            this.getView().showForm(parameters);
        }
    }

    /**
     * 进行发布工资条
     */
    private boolean releaseSalarySlip(Map<String, Object> returnData) {
        // Publishes with the view the release form returned; a missing "useview" value counts as
        // false. Only the tasks cached as enableList in analyzeCalTaskList are published.
        SWCPageCache cache = new SWCPageCache(this.getView());
        CalSalarySlipViewDTO dto = (CalSalarySlipViewDTO) returnData.get("calSalarySlipView");
        Boolean isUseOldView;
        if (returnData.get("useview") == null) {
            isUseOldView = Boolean.FALSE;
        } else {
            isUseOldView = (Boolean) returnData.get("useview");
        }
        // 可发布的核算任务
        List<Long> taskIdList = cache.get("enableList", List.class);
        return PaySalarySlipHelper.releaseSalarySlip(getView(), dto, taskIdList, null, isUseOldView, Boolean.FALSE, Boolean.FALSE);
    }

    /**
     * 进行回收工资条
     */
    private void recoverSalarySlip() {
        // Uses every selected task id from getCalTaskIds.
        List<Long> taskIds = getCalTaskIds();
        // 回收所选核算任务的工资条
        PaySalarySlipHelper.recoverSalarySlip(taskIds, null);
    }
}
