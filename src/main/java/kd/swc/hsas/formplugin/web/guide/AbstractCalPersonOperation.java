/*
 * Turns a user's selection of payroll calculation tasks into a CalPayRollTaskContext that splits
 * them into valid and invalid entries before a person-level operation runs.
 * initCalPayRollTaskContext(Map) stamps the context with start time, operation, trace id,
 * selection count and plugin name. It then runs the mutex check, which moves conflicting tasks out
 * of the caller's map. Next it reloads the remaining tasks from hsas_calpayrolltask and rejects
 * deleted, new or disused ones, releasing their locks. The context lives in a field and can also
 * be read back from the page cache key "calPayRollTaskContext". releaseDistributedLock releases
 * the lock of each task still in the valid list.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 核算人员操作抽象类
 *
 */
public abstract class AbstractCalPersonOperation extends SWCDataBaseList {
    private static final Log logger = LogFactory.getLog(AbstractCalPersonOperation.class);
    /**
     * 核算任务ID
     */
    protected static final String KEY_CALTASK = "caltask";
    public static final int DEFAULT_SIZE = 5000;
    public static final String CALLBACK_INVOKE = "CallBackInvoke";
    public static final String OPERATION = "invokeOperation";
    /**
     * 核算任务上下文对象
     */
    protected CalPayRollTaskContext calPayRollTaskContext;
    /**
     * Must be set before initCalPayRollTaskContext: it goes into the context and the mutex check,
     * and its operation key is used for every lock release, so a null here fails as soon as a task
     * is rejected.
     */
    protected CalPersonOperationEnum calPersonOperationEnum;

    /**
     * Default returns a new empty list on each call.
     */
    protected  List<CalPersonOperationEnum> operationKey(){
        return new ArrayList<>(10);
    }
    protected abstract void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask);

    /**
     * When true, operationMutex(Map) checks each selected task for conflict with the current
     * operation; returning false lets every selected task skip that check.
     */
    protected boolean operationMutex() {
        return true;
    }

    protected void execute() {}

    /**
     * 操作是否要选中数据
     */
    protected boolean isSelectData() {
        return true;
    }

    /**
     * 是否允许对新建或已废弃状态的任务执行该操作
     */
    protected boolean checkCalPayrollTaskState(CalPayrollTaskStateEnum calPayrollTaskStateEnum) {
        // Only reached for CREATE or DISUSED tasks; returning true keeps such a task valid, while
        // the default false rejects it with a state-specific message.
        return false;
    }

    protected void cancelOperation(BeforeDoOperationEventArgs args) {
        args.setCancel(true);
    }


    protected void initCalPayRollTaskContext(Map<Long,CalPayRollTask> selectCalPayRollTaskMap){
        long t = System.currentTimeMillis();
        // A fresh context replaces any earlier one in the field, so a second call starts from
        // empty valid and invalid lists.
        calPayRollTaskContext = new CalPayRollTaskContext();
        calPayRollTaskContext.setStartTime(new Date());
        calPayRollTaskContext.setCalPersonOperationEnum(calPersonOperationEnum);
        calPayRollTaskContext.setTraceId(RequestContext.get().getTraceId());
        calPayRollTaskContext.setSelectDatas((long) selectCalPayRollTaskMap.size());
        calPayRollTaskContext.setSourceTypeName(getPluginName());
        // The mutex step must run before the database query so that only tasks which passed it are
        // loaded.
        operationMutex(selectCalPayRollTaskMap);
        // The first log covers the mutex step alone; the second is cumulative from the same start
        // time.
        logger.info("核算任务批量操作初始化加锁耗时{}",System.currentTimeMillis() - t);
        initCalPayRollTaskContext();
        logger.info("核算任务批量操作初始化耗时{}",System.currentTimeMillis() - t);
    }

    /**
     * Loads only the columns read later: status, country and the tax switch of the rule version.
     * The id Set collapses duplicate task ids. Results come back in query order, not input order.
     */
    private List<DynamicObject>  queryCalPayRollTask(List<CalPayRollTask> validDatas){
        Set<Long> calTables = validDatas.stream().map(CalPayRollTask::getCalPayRollTaskId).collect(Collectors.toSet());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter ids = new QFilter("id","in",calTables);
        DynamicObject[] calPayRollTasks = helper.queryOriginalArray("id,number,taskstatus,country.id,calrulev.opentaxcal",new QFilter[]{ids});
        List<DynamicObject> result = new ArrayList<>(calPayRollTasks.length);
        Collections.addAll(result,calPayRollTasks);
        return result;
    }


    /**
     * Tasks with a non-empty conflict message get that message added to the failure causes, go to
     * the invalid list and are dropped from the caller's map. All others are appended to the valid
     * list.
     */
    private void operationMutex(Map<Long,CalPayRollTask> selectCalPayRollTaskMap) {
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        Iterator<Map.Entry<Long, CalPayRollTask>> iterator = selectCalPayRollTaskMap.entrySet().iterator();
        boolean operationMutex = operationMutex();
        while (iterator.hasNext()){
            Map.Entry<Long, CalPayRollTask> calPayRollTaskEntry = iterator.next();
            CalPayRollTask calPayRollTask = calPayRollTaskEntry.getValue();
            if(operationMutex) {
                String msg = CalPayrollTaskHelper.checkCalPayRollTaskIsMutex(calPayRollTask, calPersonOperationEnum);
                if(SWCStringUtils.isNotEmpty(msg)) {
                    calPayRollTaskContext.getValidateCauseOfFailure().add(msg);
                    invalidDatas.add(calPayRollTask);
                    // Removing through the iterator is what allows the map to shrink while it is
                    // being walked.
                    iterator.remove();
                    continue;
                }
            }
            validDatas.add(calPayRollTask);
        }
    }

    /**
     * 初始化核算任务
     */
    private void initCalPayRollTaskContext() {
        List<DynamicObject> DBCalPayRollTasks = queryCalPayRollTask(calPayRollTaskContext.getValidDatas());
        // Indexes the loaded rows by id so that each valid task is looked up once, instead of
        // scanning the list.
        Map<Long,DynamicObject> DBCalPayRollTaskIdMap = new HashMap<>(DBCalPayRollTasks.size());
        for (DynamicObject calPayRollTask : DBCalPayRollTasks) {
            DBCalPayRollTaskIdMap.put(calPayRollTask.getLong("id"), calPayRollTask);
        }
        // The %s messages are filled with String.format and the {0}/{1} messages with
        // MessageFormat; each message's placeholder style fixes which formatter it needs.
        String errorMessage = ResManager.loadKDString("编码为%s的核算任务：核算任务已经被删除。","AbstractCalPayRollTaskList_3", "swc-hsas-formplugin");
        String validateCauseOfFailure = ResManager.loadKDString("核算任务已经被删除。","AbstractCalPayRollTaskList_4", "swc-hsas-formplugin");
        String createTaskValidatorErrorMessage = ResManager.loadKDString("{0}：核算任务未添加薪资档案，不能进行{1}操作。","AbstractCalPayRollTaskList_5", "swc-hsas-formplugin");
        String disusedTaskValidatorErrorMessage = ResManager.loadKDString("编码为{0}的核算任务：核算任务已废弃，无法{1}。","AbstractCalPayRollTaskList_13", "swc-hsas-formplugin");
        String createTaskStatusCauseOfFailure = ResManager.loadKDString("当前核算任务未添加薪资档案，无法进行%s操作。","AbstractCalPayRollTaskList_14", "swc-hsas-formplugin");
        String disusedTaskStatusCauseOfFailure = ResManager.loadKDString("当前核算任务已废弃，无法进行%s操作。", "AbstractCalPayRollTaskList_15", "swc-hsas-formplugin");
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        Iterator<CalPayRollTask> iterator = validDatas.iterator();
        while(iterator.hasNext()){
            CalPayRollTask calPayRollTaskTemp = iterator.next();
            DynamicObject calPayRollTask = DBCalPayRollTaskIdMap.get(calPayRollTaskTemp.getCalPayRollTaskId());
            // No row means the task was deleted after selection. Its lock is released here because
            // it leaves the valid list, and releaseDistributedLock only walks the valid list.
            if(calPayRollTask == null){
                calPayRollTaskTemp.setCalPayRollTaskValidatorErrorMsg(String.format(Locale.ROOT,errorMessage, calPayRollTaskTemp.getNumber()));
                invalidDatas.add(calPayRollTaskTemp);
                calPayRollTaskContext.getValidateCauseOfFailure().add(validateCauseOfFailure);
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTaskTemp.getCalPayRollTaskId()),
                        calPersonOperationEnum.getOperationKey());
                iterator.remove();
                continue;
            }
            CalPayrollTaskStateEnum calPayrollTaskStateEnum = CalPayrollTaskStateEnum.getCalTaskState(calPayRollTask.getString("taskstatus"));
            // && binds tighter than ||, so this reads (not CREATE and not DISUSED) or the hook
            // allows it. A state that maps to no known enum value also passes the first part.
            // Example: a DISUSED task with the default hook gives false or false, so it is
            // rejected.
            if (!CalPayrollTaskStateEnum.CREATE.equals(calPayrollTaskStateEnum) && !CalPayrollTaskStateEnum.DISUSED.equals(calPayrollTaskStateEnum)
                || checkCalPayrollTaskState(calPayrollTaskStateEnum)) {
                List<Long> calPersons = calPayRollTaskTemp.getCalPersons();
                // A task with an explicit person list counts its size, e.g. three ids give 3. A
                // null list falls back to counting main calc-person rows in the database.
                calPayRollTaskTemp.setCountCalPersons(calPersons == null ? count(calPayRollTaskTemp.getCalPayRollTaskId()) : calPersons.size());
                calPayRollTaskTemp.setPayRollTaskStatus(calPayRollTask.getString("taskstatus"));
                Map<String,String> operationParam = new HashMap<>(16);
                // Records the current request's language tag under "langCode".
                operationParam.put("langCode",Lang.get().getLangTag());
                calPayRollTaskTemp.setOperationParam(operationParam);
                String openTaxCal = calPayRollTask.getString("calrulev.opentaxcal");
                //是否开启算税
                if(!SWCStringUtils.isEmpty(openTaxCal) && !SWCStringUtils.equals("0",openTaxCal)){
                    calPayRollTaskTemp.setOpenTaxCal("1");
                }else{
                    calPayRollTaskTemp.setOpenTaxCal("0");
                }
                calPayRollTaskTemp.setCountryId(calPayRollTask.getLong("country.id"));
            }else{
                if(CalPayrollTaskStateEnum.CREATE.equals(calPayrollTaskStateEnum)){
                    calPayRollTaskTemp.setCalPayRollTaskValidatorErrorMsg(MessageFormat.format(createTaskValidatorErrorMessage,calPayRollTaskTemp.getNumber(),calPersonOperationEnum.getOperationName()));

                    calPayRollTaskContext.getValidateCauseOfFailure().add(String.format(Locale.ROOT,createTaskStatusCauseOfFailure,calPersonOperationEnum.getOperationName()));
                }else{
                    calPayRollTaskTemp.setCalPayRollTaskValidatorErrorMsg(MessageFormat.format(disusedTaskValidatorErrorMessage, calPayRollTaskTemp.getNumber(), calPersonOperationEnum.getOperationName()));
                    calPayRollTaskContext.getValidateCauseOfFailure().add(String.format(Locale.ROOT,disusedTaskStatusCauseOfFailure,calPersonOperationEnum.getOperationName()));
                }
                // The lock is released before the task leaves the valid list, matching the
                // deleted-task path above.
                PayrollTaskHelper.release("hsas_calpayrolltask",String.valueOf(calPayRollTaskTemp.getCalPayRollTaskId()),calPersonOperationEnum.getOperationKey());
                invalidDatas.add(calPayRollTaskTemp);
                iterator.remove();
            }
        }
    }


    /**
     * 从页面缓存读取核算任务上下文并释放分布式锁
     */
    public void releaseDistributedLock() {
        // Works from the copy stored in the page cache rather than the field, so it can run on a
        // request after the one that built the context.
        CalPayRollTaskContext calPayRollTaskContext = SerializationUtils.fromJsonString(getView().getPageCache().get("calPayRollTaskContext"), CalPayRollTaskContext.class);
        releaseDistributedLock(calPayRollTaskContext);
    }

    /**
     * 释放上下文中有效核算任务的分布式锁
     */
    public void releaseDistributedLock(CalPayRollTaskContext calPayRollTaskContext) {
        // The operation key comes from the context itself, so the same key used when the context
        // was built is used for release.
        for (CalPayRollTask validData : calPayRollTaskContext.getValidDatas()) {
            PayrollTaskHelper.release("hsas_calpayrolltask",String.valueOf(validData.getCalPayRollTaskId()),calPayRollTaskContext.getCalPersonOperationEnum().getOperationKey());
        }
    }


    /**
     * 获取某个任务的属性
     * @param taskId
     * @param selectProperties
     */
    protected DynamicObject getCalTaskInfo(long taskId, String selectProperties) {
        // Looks up a single row of hsas_calpayrolltask by id, returning only the requested
        // properties.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return helper.queryOne(selectProperties,taskId);
    }

    /**
     * 统计核算任务下的核算人员
     * @param calTaskId 核算任务ID
     * @return int
     */
    protected int count(Long calTaskId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter qFilter = new QFilter("caltask.id","=",calTaskId);
        // 根据核算任务id查询主核算人员数据（过滤分薪数据）
        qFilter.and(new QFilter("calmainid","=",0));
        try {
            // Data-rule filters narrow the count to rows the user may see. A null result adds the
            // always-false 1 != 1 filter, so the count is 0.
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
            if (null != authorizedDataRuleQFilter) {
                for (QFilter authFilter : authorizedDataRuleQFilter) {
                    qFilter.and(authFilter);
                }
            } else {
                // 无权限规则时不返回任何数据
                qFilter.and(new QFilter("1", "!=", 1));
            }
        }catch (Exception exception){
            // A failing permission call is logged and also forces a count of 0 instead of
            // propagating, so the count never ignores the data rules.
            logger.error("invoke hrcs IHRCSDataPermissionService error",exception);
            qFilter.and(new QFilter("1", "!=", 1));
        }
        return helper.count(new QFilter[]{qFilter});
    }


    /**
     * 获取核算任务上下对象
     */
    protected CalPayRollTaskContext getCalPayRollTaskContext() {
        // Prefers the live field. Otherwise it deserialises the cached JSON into a new object on
        // each call, so changes to that copy are not written back. It returns null when neither
        // exists.
        if(calPayRollTaskContext != null) {
            return calPayRollTaskContext;
        }
        String calPayRollTaskContextJson = getView().getPageCache().get("calPayRollTaskContext");
        if(calPayRollTaskContextJson != null) {
            return SerializationUtils.fromJsonString(calPayRollTaskContextJson,CalPayRollTaskContext.class);
        }
        return null;
    }


    /**
     * Returns an empty string rather than null when no context is available.
     */
    protected String getTraceId() {
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        if(calPayRollTaskContext!= null) {
            return calPayRollTaskContext.getTraceId();
        }
        return "";
    }
}
