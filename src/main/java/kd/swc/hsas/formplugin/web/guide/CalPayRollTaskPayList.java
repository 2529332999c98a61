/*
 * List plugin for the payment page of payroll calculation tasks, covering three operations:
 * generating payment details, deleting them and viewing them. For the first two, permission is
 * checked against hsas_calperson. Before any task is processed, beforeDoOperation cancels tasks
 * whose post-calculation process is not salary payment. It also cancels generation for tasks whose
 * calculation rule has no pay-out item. Generation runs on a thread pool and publishes
 * calculation-person ids in batches of up to 20000 per message, all tagged with the context's
 * trace id. Viewing collects the tasks that already have payment details and opens hsas_paydetail
 * over the span of their persons' periods.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.mq.BatchPayDetailPublisher;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算-列表-TAP插件
 */
public class CalPayRollTaskPayList extends AbstractCalPayRollTaskList {
    private static final Log logger = LogFactory.getLog(CalPayRollTaskPayList.class);
    /**
     * 当前界面的操作Key集合
     *
     * @return
     */
    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        // Lists the three operations offered on this page: create pay details, view pay details
        // and delete details.
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CREATEPAY);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEWPAYDETAIL);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_DELDETAIL);
        return calPersonOperationEnums;
    }

    /**
     * 判断是否有权限
     */
    @Override
    protected boolean hasPerm(CalPersonOperationEnum operationEnum ) {
        // Creating and deleting details require the operation's permission on hsas_calperson for
        // the current user under the fixed app identifier.
        switch (operationEnum) {
            case OP_CREATEPAY:
            case OP_DELDETAIL:
                return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X", "hsas_calperson", operationEnum.getPermission());
            // Every other operation, including viewing, needs no permission check.
            default: return true;
        }
    }

    /**
     * 进入界面，选定数据后操作是否互斥，True：互斥，False：可以并行
     */
    @Override
    protected boolean operationMutex() {
        // Only viewing runs alongside other operations; creating and deleting are mutually
        // exclusive.
        switch (calPersonOperationEnum) {
            case OP_VIEWPAYDETAIL:
                return false;
            default: return true;
        }
    }

    @Override
    protected void execute() {
        // Creating and deleting go through the operation pipeline, while viewing opens the detail
        // list directly.
        switch (calPersonOperationEnum) {
            case OP_CREATEPAY:
            case OP_DELDETAIL:
                // The page cache is marked with "invokeOperation" before doOperation runs.
                getPageCache().put("invokeOperation", "true");
                doOperation();
                break;
            case OP_VIEWPAYDETAIL:
                openPayDetailList();
                break;
            default:
                break;
        }
    }
    @Override
    protected  void invokeOperation() {
        // Creating details is done here asynchronously; every other operation is passed to
        // doInvokeOperation.
        switch (calPersonOperationEnum) {
            case OP_CREATEPAY:
                // The work runs on the payroll task operation thread pool, so this call returns
                // before any messages are published.
                SWCThreadPoolFactory.getPayrolltaskOpThreadpool().execute(() -> {
                    // 一次操作的所有发放明细消息共用一个批次号
                    String batchId = calPayRollTaskContext.getTraceId();
                    // 任务列表循环
                    for (CalPayRollTask calPayRollTask : calPayRollTaskContext.getValidDatas()) {
                        // 只查询id
                        DynamicObject[] calPersons = queryCalPersons("id", calPayRollTask);
                        // A task with no calculation persons is released under the create-pay
                        // operation key and skipped, because no message is published for it.
                        if (calPersons == null || calPersons.length == 0) {
                            PayrollTaskHelper.release("hsas_calpayrolltask",
                                String.valueOf(calPayRollTask.getCalPayRollTaskId()), CalPersonOperationEnum.OP_CREATEPAY.getOperationKey());
                            continue;
                        }
                        List<Long> calPersonIds = new ArrayList<>(calPersons.length);
                        for (DynamicObject calPerson : calPersons) {
                            calPersonIds.add(calPerson.getLong("id"));
                        }
                        // Ids are split into chunks of at most 20000, so 45,000 persons give three
                        // messages of 20000, 20000 and 5000 ids.
                        List<List<Long>> calPersonIdListGroupPerSplit = SWCListUtils.split(calPersonIds, 20000);
                        calPersonIdListGroupPerSplit.forEach(calPersonList -> {
                            // Each message carries one chunk of ids, the task id, the shared batch
                            // id, the NORMAL creation type and the task entity name.
                            Map<String, Object> param = new HashMap<>(16);
                            // 核算人员id
                            param.put("calPersonList", calPersonList);
                            param.put("calPayRollTaskId", calPayRollTask.getCalPayRollTaskId());
                            param.put("batchId", batchId);
                            param.put("createPayDetailType", CreatePayDetailType.NORMAL);
                            param.put("entityName", "hsas_calpayrolltask");
                            BatchPayDetailPublisher.publishBatchPayDetailMsg(param);
                        });
                    }
                });
                break;
            default:
                doInvokeOperation();
                break;
        }
    }

    /**
     * Applies two checks to each task: the post-calculation process, then, for generation only,
     * the presence of a pay-out item. Either check can cancel the task with an error message.
     */
    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // 校验核算后流程，如果非薪资发放，就不能进行发放相关操作
        Long calTaskId = calPayRollTask.getCalPayRollTaskId();
        // The post-calculation check runs only for a positive task id.
        if (calTaskId != null && calTaskId > 0L) {
            SWCPayRollSceneService service = SWCPayRollSceneService.createInstance();
            // Fetches the task's post-calculation process object. If it is null, the check is
            // skipped and the task goes on.
            DynamicObject afterProcessObj = service.getAfterCalObjByTask(calTaskId);
            switch (calPersonOperationEnum) {
                // 查询、更新发放明细时候
                case OP_CREATEPAY:
                case OP_DELDETAIL:
                case OP_VIEWPAYDETAIL:
                    // Any process number other than "1010_S" cancels creating, deleting and
                    // viewing for this task.
                    if (afterProcessObj != null) {
                        String afterCalNumber = afterProcessObj.getString("number");
                        // "1010_S"薪资发放
                        if (!SWCStringUtils.equals("1010_S", afterCalNumber)) {
                            // 取消执行
                            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(
                                ResManager.loadKDString("该核算任务的核算后处理类型为非薪资发放，不支持进行发放及工资条相关操作。",
                                    "CalPayrollTaskSalarySlipList_9", "swc-hsas-formplugin", new Object[] {afterProcessObj.getString("number")}));
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // This second switch acts only on generation.
        switch (calPersonOperationEnum) {
            case OP_CREATEPAY:
                String calPayRollTaskId = calPayRollTask.getCalPayRollTaskId().toString();
                // 是否定义实发项目
                if (!hasPayOutItem(Long.valueOf(calPayRollTaskId))){
                    // A rule with no pay-out item marks the task invalid and cancelled, and the
                    // return keeps caltaskid out of the operation parameters.
                    calPayRollTask.setValidatorResult(false);
                    calPayRollTask.setCalPayRollTaskValidatorErrorMsg(
                        ResManager.loadKDString("当前计算规则下无实发项目，无法生成明细。", "HSASCalTableListPayPlugin_25",
                            "swc-hsas-formplugin",new Object[0]));
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    return;
                }
                // The task id is stored as a string under "caltaskid" for the operation that
                // follows.
                calPayRollTask.getOperationParam().put("caltaskid", calPayRollTaskId);
                break;
            default:
                break;
        }
    }

    /**
     * 校验核算任务的计算规则中是否定义实发项目
     * @param calTaskId
     * @return
     */
    private boolean hasPayOutItem( Long calTaskId) {
        // Loads the task's calculation rule version entries with their pay-out flag.
        SWCDataServiceHelper service = new SWCDataServiceHelper("hsas_calpayrolltask");
        String selectProperties = "calrulev.calruleitementry.ispayoutitem";
        DynamicObject taskInfo = service.queryOne(selectProperties, calTaskId);
        DynamicObjectCollection ent = taskInfo.getDynamicObjectCollection("calrulev.calruleitementry");
        // The first entry flagged as a pay-out item gives true; if no entry is flagged, or there
        // are no entries, the result is false.
        for (DynamicObject dynamicObject : ent) {
            boolean ispayoutitem = dynamicObject.getBoolean("ispayoutitem");
            if (ispayoutitem) {
                return true;
            }
        }
        return false;
    }




    /**
     * Builds the view request. A task is kept when any of its persons is in a paid, paying, unpaid
     * or prepare-pay state, or when one of its on-hold, not-yet-created persons already has a
     * payment detail. The date range is the earliest and latest belong period over the persons of
     * every valid task, including tasks that are not kept.
     */
    private void openPayDetailList() {
        // 日期范围：所有核算人员所属期间的最早和最晚值
        Date beginDate = null;
        Date endPeriod = null;
        List<String> defaultTaskNumbers = new ArrayList<>();
        // 查询核算人员及其发放状态
        String selectProperties = "id,number,salaryfile.employee.empnumber,caltask.number,paystatus,onholdstatus,belongperiod";
        for (CalPayRollTask calPayRollTask : calPayRollTaskContext.getValidDatas()) {
            DynamicObject[] baseCalPersons = queryCalPersonsAndSetCalPersonIds(selectProperties, calPayRollTask);
            // A null result skips the task; an empty array adds nothing to the range or to the
            // task list.
            if (baseCalPersons == null) {
                continue;
            }
            // 记录暂停发放的人员，key:核算人员id,value:工号
            Map<Long, String> onHoldDatasMap = new HashMap<>(baseCalPersons.length);
            // 是否已生成发放明细
            boolean isCreateDetail = false;
            for (DynamicObject baseCalPerson : baseCalPersons) {
                String payStatus = baseCalPerson.getString("paystatus");
                Date belongPeriod = baseCalPerson.getDate("belongperiod");
                // Every person widens the date range, whatever their pay status is.
                beginDate = compareAndSetStartPeriod(beginDate, belongPeriod);
                endPeriod = compareAndSetEndPeriod(endPeriod, belongPeriod);
                // Any of these four pay states means details were already generated for this task.
                if (SWCStringUtils.equals(PayStateEnum.UNPAY.getCode(), payStatus)
                    || SWCStringUtils.equals(PayStateEnum.PAYING.getCode(), payStatus)
                    || SWCStringUtils.equals(PayStateEnum.PAID.getCode(), payStatus)
                    || SWCStringUtils.equals(PayStateEnum.PREPAREPAY.getCode(), payStatus)) {
                    isCreateDetail = true;
                } else {
                    String onholdstatus = baseCalPerson.getString("onholdstatus");
                    // A person whose details are not yet created but who has an on-hold status is
                    // recorded with their employee number for the check below.
                    if (SWCStringUtils.isNotEmpty(onholdstatus)
                        && SWCStringUtils.equals(PayStateEnum.UNCREATE.getCode(), payStatus)) {
                        // 【暂停发放】
                        Long baseCalPersonId = baseCalPerson.getLong("id");
                        onHoldDatasMap.put(baseCalPersonId,
                            baseCalPerson.getString("salaryfile.employee.empnumber"));
                    }
                }
            }

            // 校验是否已经存在的发放明细（状态可能是已废弃的）
            if (confirmAbandonPayDetails(onHoldDatasMap)) {
                // Payment details found for on-hold persons also count, even when those details
                // are abandoned.
                isCreateDetail = true;
            }

            if (isCreateDetail) {
                // 已生成发放明细的核算任务
                String defaultTaskNumber = calPayRollTask.getNumber();
                defaultTaskNumbers.add(defaultTaskNumber);
            }

        }
        // With no qualifying task, an error notification is shown instead of an empty list.
        if (defaultTaskNumbers.size() > 0) {
            showPayDetail(defaultTaskNumbers, beginDate, endPeriod);
        }else {
            String msg = ResManager.loadKDString("所选核算任务未生成发放明细，无对应可查询数据。", "HSASCalTableListPayPlugin_5", "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
        }
    }

    /**
     * Opens the payment detail list in a new main tab, filtered by task number and non-abandoned
     * status, plus a date range when one is known.
     */
    private void showPayDetail(List<String> defaultTaskNumbers, Date beginDate, Date endPeriod) {
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_paydetail");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("defaultTaskNumbers", defaultTaskNumbers);
        // 默认显示未废弃的发放明细
        show.setCustomParam("abandonedstatus", "0");
        // beginDate is null only when no person was read, and then no date range is sent.
        if (beginDate != null) {
            // 起止期间相同时，取该期间所在月份的整月范围
            if (beginDate.equals(endPeriod)) {
                HashMap<String, String> payRollDateMap = getPayRollDateMap(SWCDateTimeUtils.format(beginDate,"yyyy-MM-dd"));
                show.setCustomParam("beginDate", payRollDateMap.get("beginDate"));
                show.setCustomParam("endDate", payRollDateMap.get("endDate"));
            }else {
                // Otherwise the range runs from the earliest to the latest belong period, both
                // formatted as yyyy-MM-dd.
                show.setCustomParam("beginDate", SWCDateTimeUtils.format(beginDate,"yyyy-MM-dd"));
                show.setCustomParam("endDate", SWCDateTimeUtils.format(endPeriod,"yyyy-MM-dd"));
            }
        }
        getView().showForm(show);
    }

    /**
     * @return hashMap key beginDate|endDate
     */
    private HashMap<String, String> getPayRollDateMap(String payRollDateStr) {
        // The input is parsed with the yyyy-MM pattern. beginDate holds the parsed date plus one
        // month, and endDate is one day before that. If the parse gives the first of month M, the
        // result is the first of M to the last day of M.
        HashMap<String, String> map = new HashMap<>(16);
        Date date = null;
        try {
            date = SWCDateTimeUtils.parseDate(payRollDateStr, "yyyy-MM");
            Date beginDate = SWCDateTimeUtils.addMonth(date, 1);
            String beginFormat = SWCDateTimeUtils.format(date,"yyyy-MM-dd");
            Date endDate = SWCDateTimeUtils.addDay(beginDate, -1L);
            String endFormat = SWCDateTimeUtils.format(endDate,"yyyy-MM-dd");
            map.put("beginDate", beginFormat);
            map.put("endDate", endFormat);
        }catch ( ParseException e) {
            // If parsing fails, the error is logged and an empty map is returned, so both date
            // parameters become null.
            logger.error("date error",e);
        }
        return map;
    }
    /**
     * Returns the earlier of the running start and this period; the first period seen becomes the
     * start.
     */
    private Date compareAndSetStartPeriod(Date beginDate, Date belongPeriod) {
        if (beginDate == null) {
            beginDate = belongPeriod;
        }else if( belongPeriod.before( beginDate )){
            beginDate = belongPeriod;
        }
        return beginDate;
    }
    /**
     * Returns the later of the running end and this period; the first period seen becomes the end.
     */
    private Date compareAndSetEndPeriod( Date endPeriod, Date belongPeriod) {
        if (endPeriod == null) {
            endPeriod = belongPeriod;
        }else if( belongPeriod.after( endPeriod) ){
            endPeriod = belongPeriod;
        }
        return endPeriod;
    }


    /**
     * 范围内是否有发放明细，状态可能为已废弃
     *
     * @param onHoldDatasMap
     * @return
     */
    private boolean confirmAbandonPayDetails(Map<Long, String> onHoldDatasMap) {
        // Queries hsas_paydetail for any row whose calpersonid is among the on-hold person ids;
        // any row found gives true, whatever its abandoned status.
        SWCDataServiceHelper service = new SWCDataServiceHelper("hsas_paydetail");
        QFilter qFilter = new QFilter("calpersonid", "in", onHoldDatasMap.keySet());
        DynamicObject[] payDetailsObjs =
            service.query("id,calpersonid", new QFilter[] {qFilter});
        if (null != payDetailsObjs && payDetailsObjs.length > 0) {
            return true;
        }
        return false;
    }
}
