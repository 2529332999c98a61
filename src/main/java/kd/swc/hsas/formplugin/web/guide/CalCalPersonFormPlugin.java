/*
 * Drives the payroll calculation dialog opened from a calculation list. It fills a grid with
 * per-task person counts, checks the start and confirm operations, and then starts calculation on
 * a background thread. Before an operation runs it checks permission, the state selection, formula
 * and grade version changes and certificates. State is shared through three caches: the parent
 * view's page cache, which holds the serialized task context; this view's page cache, which holds
 * version data keyed by task id; and app caches keyed by a per-run UUID. initEntry must run first,
 * because it sets each task's persons and stores the context. beforeDoOperation may cancel and ask
 * about new versions, confirmCallBack then re-invokes the operation with a flag, and
 * afterDoOperation launches the calculation and closes the dialog.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.cal.service.CalTableCalService;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.CalConstants;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description  核算名单【计算】
 */
public class CalCalPersonFormPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(CalCalPersonFormPlugin.class);
    //开始计算
    public static final String START_CAL = "startcal";
    //确认按钮
    public static final String CONFIRM_CAL = "confirm";
    /**
     * Callback id for the new-version confirm raised by the start operation; the confirm operation
     * uses OPENTAX_CONFIRM_NEWVERSOIN instead, and confirmCallBack picks the operation to
     * re-invoke from this id.
     */
    public static final String CONFIRM_NEWVERSOIN = "confirm_newversion";
    //确认操作时有新版本的提示框回调标识
    public static final String OPENTAX_CONFIRM_NEWVERSOIN = "opeantax_confirm_newversion";
    //计算任务名ID
    public static final String CAL_PAY_ROLL_TASK_NAME = "calpayrolltaskname";
    //计算人员数ID
    public static final String CAL_PERSON_COUNT = "calpersoncount";
    //可以进行计算（通过了业务规则）的人员数ID
    public static final String CAN_OPERATION_COUNT = "canoperationcount";
    //不可以进行计算（未通过业务规则）的人员数ID
    public static final String NOT_OPERATION_COUNT = "notoperationcount";
    //计算权限ID
    private static final String CAL_PERMID = "4730fc9f000025ae";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Each of the two operation keys is paired with its own confirm callback id; any other
        // operation passes through unchecked.
        if (SWCStringUtils.equals(operate.getOperateKey(), START_CAL)) {
            beforeCalOperation(args, operate, START_CAL, CONFIRM_NEWVERSOIN);
        } else if (SWCStringUtils.equals(CONFIRM_CAL, operate.getOperateKey())) {
            beforeCalOperation(args, operate, CONFIRM_CAL, OPENTAX_CONFIRM_NEWVERSOIN);
        }
    }

    /**
     * 检验当前登录用户是否有计算的权限
     */
    private boolean checkCalPerms() {
        logger.info("checkCalPerms begin");
        // Checks the calculation permission on entity hsas_calperson; the "end" log line below is
        // written only when the check passes.
        if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", CAL_PERMID)) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“核算名单”的“计算”权限，请联系管理员。", "CalCalPersonFormPlugin_5", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        logger.info("checkCalPerms end");
        return true;
    }

    /**
     * Runs the pre-checks in a fixed order: permission, state selection, non-empty person count,
     * version changes, then certificates. Any failure cancels the operation.
     */
    private void beforeCalOperation(BeforeDoOperationEventArgs args, FormOperate operate, String operationCode, String callBackCode) {
        logger.info("beforeCalOperation begin,key:{}", operate.getOperateKey());
        // Set on every pass, including the re-invoked one, so data permission is skipped whenever
        // this plugin handles the operation.
        operate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        // The variable is present only when confirmCallBack re-invokes the operation after the
        // user answered the version prompt; in that case every check below is skipped and the
        // operation runs.
        if (!operate.getOption().tryGetVariableValue(operationCode, new RefObject())) {
            // Deserialized fresh from the parent page cache; calPersons on each task were filled
            // by initEntry.
            CalPayRollTaskContext calPayRollTaskContext = this.getCalPayRollTaskContext();
            List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
            if (!this.checkCalPerms()) {
                args.setCancel(true);
            } else if (checkChoose(operationCode)) {
                args.setCancel(true);
            } else {
                // 参与核算人数
                int canCalTotalCount = 0;
                // Sums the persons that passed filtering, e.g. tasks with 3 and 0 persons give 3,
                // and the operation continues.
                for (CalPayRollTask validData : validDatas) {
                    canCalTotalCount += validData.getCalPersons().size();
                }
                // Nothing to calculate: cancels silently, with no message.
                if (canCalTotalCount == 0) {
                    args.setCancel(true);
                    return;
                }
                //判断当前计算任务有没有计算元素发生版本变化
                boolean flag = false;
                // Version data is cached for every task, not only changed ones, because asynDoCal
                // and confirmCallBack read it back by task id.
                for (CalPayRollTask validData : validDatas) {
                    SWCPageCache swcPageCache = new SWCPageCache(this.getView());
                    Map<String, Object> versionData = new HashMap(16);
                    String confirmMessage = CalHelper.initCalFormulaGradeInfo(validData, versionData);
                    swcPageCache.put(String.valueOf(validData.getCalPayRollTaskId()), versionData);
                    if (SWCStringUtils.isNotEmpty(confirmMessage)) {
                        flag = true;
                    }
                }
                // Any task with a version message cancels this pass and shows the prompt; the
                // answer is handled in confirmCallBack under callBackCode.
                if (flag) {
                    args.setCancel(true);
                    this.getView().showConfirm(ResManager.loadKDString("有计算元素产生新版本，是否全部应用新版本参与计算。", "CalCalPersonFormPlugin_1", "swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackCode, this));
                } else if (canCalTotalCount <= CalConstants.SYN_CHECK_CERT_MAX_KEY && !checkCert(validDatas)) {
                    args.setCancel(true);
                }
            }
        }
    }

    // 检验确认选择
    private boolean checkChoose(String operationCode) {
        // Only the confirm operation reads the state fields; for start it returns false, meaning
        // no cancel.
        if (!SWCStringUtils.equals(operationCode, CONFIRM_CAL)) {
            return false;
        }
        String unCalState = (String) this.getModel().getValue("uncalstate");
        String partialCaledState = (String) this.getModel().getValue("partialcaledstate");
        String errorState = (String) this.getModel().getValue("errorstate");
        String caledState = (String) this.getModel().getValue("caledstate");
        // Returns true (cancel) when any of the four state values is empty or when all four equal
        // "0", showing the same error in both cases.
        if (SWCStringUtils.isEmpty(unCalState) || SWCStringUtils.isEmpty(partialCaledState) || SWCStringUtils.isEmpty(errorState) || SWCStringUtils.isEmpty(caledState)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择至少一种核算状态的核算记录执行计算操作。", "CalCalPersonFormPlugin_2", "swc-hsas-formplugin", new Object[0]));
            return true;
        } else if (SWCStringUtils.equals(unCalState, "0") && SWCStringUtils.equals(partialCaledState, "0") && SWCStringUtils.equals(errorState, "0") && SWCStringUtils.equals(caledState, "0")) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择至少一种核算状态的核算记录执行计算操作。", "CalCalPersonFormPlugin_2", "swc-hsas-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        FormOperate operate = (FormOperate) arg.getSource();
        // Reached only when beforeDoOperation did not cancel, including the re-invoked pass from
        // confirmCallBack.
        if (SWCStringUtils.equals(operate.getOperateKey(), START_CAL) || SWCStringUtils.equals(operate.getOperateKey(), CONFIRM_CAL)) {
            this.afterCalOperation(operate.getOperateKey());
        }
    }

    /**
     * 获取核算方式：四类不同的核算
     */
    private Map<String, String> getCalModeMap(String operateKey) {
        // The start operation uses fixed codes for the four state keys; the confirm operation
        // copies whatever the four model fields hold, which checkChoose has already checked.
        Map<String, String> calModeMap = new HashMap(4);
        String unCalState;
        String partialCaledState;
        String errorState;
        String caledState;
        if (START_CAL.equals(operateKey)) {
            calModeMap.put("uncalstate", "4");
            calModeMap.put("partialcaledstate", "3");
            calModeMap.put("errorstate", "3");
            calModeMap.put("caledstate", "3");
            return calModeMap;
        } else {
            unCalState = ((String) this.getModel().getValue("uncalstate"));
            partialCaledState = ((String) this.getModel().getValue("partialcaledstate"));
            errorState = ((String) this.getModel().getValue("errorstate"));
            caledState = ((String) this.getModel().getValue("caledstate"));
            calModeMap.put("uncalstate", unCalState);
            calModeMap.put("partialcaledstate", partialCaledState);
            calModeMap.put("errorstate", errorState);
            calModeMap.put("caledstate", caledState);
            return calModeMap;
        }
    }

    /**
     * Captures everything the background run needs on the form thread, starts it, and returns
     * control to the parent without waiting for the result.
     */
    private void afterCalOperation(String operateKey) {
        CalPayRollTaskContext calPayRollTaskContext = this.getCalPayRollTaskContext();
        CalPersonOperationEnum calPersonOperationEnum = calPayRollTaskContext.getCalPersonOperationEnum();
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        // Handed to the background thread so it can read the version data written by
        // beforeCalOperation or confirmCallBack.
        SWCPageCache swcPageCache = new SWCPageCache(this.getView());
        //核算方式
        Map<String, String> calModeMap = getCalModeMap(operateKey);
        // Model values are read here, before the pool thread starts, because the lambda runs after
        // the view closes.
        boolean resultCheck = this.getModel().getDataEntity().getBoolean("resultcheck");
        // Links this run's results to the parent: the same UUID is passed to asynDoCal and
        // returned in backData.
        String cacheUUID = UUID.randomUUID().toString();
        // The request context is captured here and copied into the pool thread so the background
        // code runs with the same user and trace id.
        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("GET_DO_CAL_POOL", () -> {
            RequestContext.copyAndSet(ctx);
            logger.info("asynDoCal,traceId={}", ctx.getTraceId());
            asynDoCal(cacheUUID, calPersonOperationEnum, validDatas, swcPageCache, calModeMap, resultCheck, calPayRollTaskContext);
        });
        // Writes the context back to the parent page cache.
        setCalPayRollTaskContext(calPayRollTaskContext);
        Map<String, Object> backData = new HashMap(2);
        // Maps task id to person count, e.g. task 101 with 50 persons gives {101=50}.
        Map<Long, Integer> taskPersonCountMap = new HashMap(16);
        for (CalPayRollTask validData : validDatas) {
            taskPersonCountMap.put(validData.getCalPayRollTaskId(), validData.getCalPersons().size());
        }
        //缓存taskId和人数
        backData.put("taskInfo", taskPersonCountMap);
        //UUID 缓存结果信息
        backData.put("cacheUUID", cacheUUID);
        // 确认操作时标记为个税扣缴单任务计算
        if (CONFIRM_CAL.equals(operateKey)) {
            backData.put("isOneCalTaskForTax", Boolean.TRUE);
        }
        // 标记执行了计算操作
        this.getView().getParentView().getPageCache().put("invokeOperation", String.valueOf(true));
        this.getView().returnDataToParent(backData);
        this.getView().close();
    }

    /**
     * Runs off the form thread: an optional certificate check, then one startCal per task. Results
     * and errors are written to app caches keyed by cacheUUID for the parent to read.
     */
    private void asynDoCal(String cacheUUID, CalPersonOperationEnum calPersonOperationEnum, List<CalPayRollTask> validDatas, SWCPageCache swcPageCache, Map<String, String> calModeMap, boolean resultCheck, CalPayRollTaskContext calPayRollTaskContext) {
        // Same total as in beforeCalOperation; only runs above SYN_CHECK_CERT_MAX_KEY are
        // certificate-checked here.
        int calPersonCount = validDatas.stream().mapToInt(validData -> validData.getCalPersons().size()).sum();
        if (calPersonCount > CalConstants.SYN_CHECK_CERT_MAX_KEY && !asynCheckCert(validDatas, cacheUUID)) {
            // On a failed check no task is calculated, and every task's lock for this operation
            // key is released.
            for (CalPayRollTask validData : validDatas) {
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(validData.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
            }
            return;
        }
        // One batch number covers all tasks of the run; its request cache records the UUID and
        // trace id under cal_request_param_<batch>.
        String batchNum = CalRequestHelper.getBatchNum();
        ISWCAppCache calRequestCache = SWCAppCache.get(String.format(Locale.ROOT, "cal_request_param_%s", batchNum));
        StringBuilder errorMsg = new StringBuilder();
        Map<String, Object> calRequestParams = new HashMap(16);
        calRequestParams.put("cacheUUID", cacheUUID);
        calRequestParams.put("traceId", calPayRollTaskContext.getTraceId());
        calRequestCache.put("cal_param", calRequestParams);
        String resultMsg = ResManager.loadKDString("计算成功", "CalCalPersonFormPlugin_4", "swc-hsas-formplugin", new Object[0]);
        List<Map<String, Object>> calParamList = new ArrayList(10);
        // A failure releases only that task's lock and the loop goes on with the next task;
        // messages from all failures are concatenated in errorMsg.
        for (CalPayRollTask validData : validDatas) {
            try {
                logger.info("asynDoCal begin,taskId={},time={}", validData.getCalPayRollTaskId(), System.currentTimeMillis());
                // Reads the version data cached under the task id; its formula_grade_verion entry
                // selects the versions startCal uses.
                Map<String, Object> versionData = (Map<String, Object>) swcPageCache.get(String.valueOf(validData.getCalPayRollTaskId()), Map.class);
                Map<String, Object> map = CalHelper.startCal(validData, (Map<String, List<Long>>) versionData.get("formula_grade_verion"), calModeMap, resultCheck, batchNum, cacheUUID);
                calParamList.add(map);
                logger.info("asynDoCal end,taskId={},time={}", validData.getCalPayRollTaskId(), System.currentTimeMillis());
            } catch (Exception e) {
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(validData.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
                logger.error("startCal error", e);
                errorMsg.append(e.getMessage());
                resultMsg = e.getMessage();
            }
            // addLog is called once per task, after both success and failure.
            this.addLog(this.getView().getParentView(), resultMsg);
        }
        // The parameter list is stored even when every task failed and the list is empty.
        ISWCAppCache calParamCache = SWCAppCache.get(String.format(Locale.ROOT, "swc_cal_param_%s", cacheUUID));
        calParamCache.put("cal_param", calParamList);
        // The error cache entry is written only if at least one task threw.
        if (errorMsg.length() > 0) {
            ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_ERRMSG_%s", cacheUUID));
            appCache.put("cal_param", errorMsg.toString());
        }
    }

    /**
     * 记录操作日志
     *
     * @param view 核算名单列表
     * @param msg  计算结果描述
     */
    private void addLog(IFormView view, String msg) {
        // Logs only when the parent view is the calculation list; the operation key recorded is
        // START_CAL for both operations.
        if (view == null) {
            return;
        }
        if (!"hsas_calpersonlist".equals(view.getEntityId())) {
            return;
        }
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("计算", "CalCalPersonFormPlugin_3", "swc-hsas-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("计算成功", "CalCalPersonFormPlugin_4", "swc-hsas-formplugin");
        SWCOpLogServiceHelper.addOpLog(this.getView(), START_CAL, opNameBridge, null, opDescBridge, null);
    }


    /**
     * Applies the user's answer to the cached version data of each task and then re-invokes the
     * operation, so beforeCalOperation skips its checks.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only the two version callback ids update version data; the re-invoke below runs for
        // every callback id.
        if (SWCStringUtils.equals(event.getCallBackId(), CONFIRM_NEWVERSOIN) || SWCStringUtils.equals(event.getCallBackId(), OPENTAX_CONFIRM_NEWVERSOIN)) {
            CalPayRollTaskContext calPayRollTaskContext = this.getCalPayRollTaskContext();
            List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
            CalTableCalService calService = new CalTableCalService();
            SWCPageCache page = new SWCPageCache(this.getView());
            // Yes: each task with a formula_grade_cachekey entry gets a new calculation version
            // number, its version data is rebuilt, and it is written back under the task id.
            if (event.getResult().equals(MessageBoxResult.Yes)) {
                //参与计算
                for (CalPayRollTask validData : validDatas) {
                    Map<String, Object> versionData = (Map<String, Object>) page.get(String.valueOf(validData.getCalPayRollTaskId()), Map.class);
                    Map<String, Object> formulaAndGradeMap = (Map<String, Object>) versionData.get("formula_grade_cachekey");
                    if (formulaAndGradeMap != null) {
                        String calVersionNo = CalTableCalHelper.createCalVersion(formulaAndGradeMap);
                        formulaAndGradeMap.put("calVersionNo", calVersionNo);
                        calService.cacheVersionData(versionData, formulaAndGradeMap, true);
                        page.put(String.valueOf(validData.getCalPayRollTaskId()), versionData);
                    }
                }
            } else {
                //不参与计算：判断当前选择的计算任务是否是之前就有多版本参与计算
                for (CalPayRollTask validData : validDatas) {
                    // No: only tasks that already have old versions (formula_grade_verionold) are
                    // changed; other tasks keep the data cached in beforeCalOperation.
                    Map<String, Object> versionData = (Map<String, Object>) page.get(String.valueOf(validData.getCalPayRollTaskId()), Map.class);
                    Map<String, List<Long>> collection = (Map<String, List<Long>>) versionData.get("formula_grade_verionold");
                    if (collection != null) {
                        // 如果有旧版本，取旧版本计算
                        boolean exist = checkDataExist(collection);
                        // When old versions still hold formula base ids, they become the versions
                        // used; otherwise a new version is created as in the Yes branch.
                        if (exist) {
                            versionData.put("formula_grade_verion", collection);
                        } else {
                            Map<String, Object> formulaAndGradeMap = (Map<String, Object>) versionData.get("formula_grade_cachekey");
                            String calVersionNo = CalTableCalHelper.createCalVersion(formulaAndGradeMap);
                            formulaAndGradeMap.put("calVersionNo", calVersionNo);
                            calService.cacheVersionData(versionData, formulaAndGradeMap, true);
                        }
                        //取更新完的版本重新计算
                        page.put(String.valueOf(validData.getCalPayRollTaskId()), versionData);
                    }
                }
            }
        }
        // The option variable named after the operation key is what makes beforeCalOperation skip
        // its checks; the tax callback id re-invokes confirm, and any other id re-invokes start.
        OperateOption operateOption = OperateOption.create();
        if (SWCStringUtils.equals(event.getCallBackId(), OPENTAX_CONFIRM_NEWVERSOIN)) {
            operateOption.setVariableValue(CONFIRM_CAL, "true");
            this.getView().invokeOperation(CONFIRM_CAL, operateOption);
        } else {
            operateOption.setVariableValue(START_CAL, "true");
            this.getView().invokeOperation(START_CAL, operateOption);
        }
    }

    /**
     * 初始化分录
     *
     * @param calPayRollTaskContext
     * @return 可计算的人员总数
     */
    public int initEntry(CalPayRollTaskContext calPayRollTaskContext) {
        // Fills the grid with one row per task and stores the filtered persons in the context; the
        // return value is the total number of persons that can be calculated.
        long startTime = System.currentTimeMillis();
        CalPersonOperationEnum calPersonOperationEnum = calPayRollTaskContext.getCalPersonOperationEnum();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
        tableValueSetter.addField("calpayrolltaskname", new Object[0]);
        tableValueSetter.addField("calpersoncount", new Object[0]);
        tableValueSetter.addField("canoperationcount", new Object[0]);
        tableValueSetter.addField("notoperationcount", new Object[0]);
        Iterator<CalPayRollTask> iterator = calPayRollTaskContext.getValidDatas().iterator();
        int sumValidatorCalPersons = 0;
        while (iterator.hasNext()) {
            CalPayRollTask validData = iterator.next();
            Long calPayRollTaskId = validData.getCalPayRollTaskId();
            int calPersonCount = validData.getCountCalPersons();
            // Filters the task's persons for the operation and the task's tax flag; the kept ids
            // become calPersons, which every later count and check reads.
            List<Long> calPersonIds = CalPayRollTaskCalHelper.filterCalData(calPayRollTaskId, calPersonOperationEnum, validData.getOpenTaxCal());
            validData.setCalPersons(calPersonIds);
            int validatorCalPersonCount = calPersonIds.size();
            // Row values are name, total, calculable and the difference, e.g. 10 persons with 7
            // kept gives (name, 10, 7, 3).
            tableValueSetter.addRow(new Object[]{validData.getName(), calPersonCount, validatorCalPersonCount, calPersonCount - validatorCalPersonCount});
            // 如果可计算的人员为空，则释放任务资源
            if (validatorCalPersonCount == 0) {
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(validData.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
                iterator.remove();
            }
            sumValidatorCalPersons += validatorCalPersonCount;
        }
        // All rows are added in one batch call instead of one call per row.
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
        logger.info("多核算任务查询并创建分录耗时：{}", System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();
        // 初始化任务上下文
        this.setCalPayRollTaskContext(calPayRollTaskContext);
        logger.info("多核算任务缓存上下文对象耗时：{}", System.currentTimeMillis() - startTime);
        return sumValidatorCalPersons;
    }

    /**
     * 传入核算元素校验是否存在历史版本
     */
    private boolean checkDataExist(Map<String, List<Long>> collection) {
        // True only when the map is non-empty and its formulaBaseIdList has at least one id.
        if (collection.size() == 0) {
            return false;
        } else {
            List<Long> baseIdsList = collection.get("formulaBaseIdList");
            return !CollectionUtils.isEmpty(baseIdsList);
        }
    }

    /**
     * Each call deserializes a new object from the parent page cache, so changes persist only
     * after setCalPayRollTaskContext.
     */
    public CalPayRollTaskContext getCalPayRollTaskContext() {
        return SerializationUtils.fromJsonString(this.getView().getParentView().getPageCache().get("calPayRollTaskContext"), CalPayRollTaskContext.class);
    }

    public void setCalPayRollTaskContext(CalPayRollTaskContext calPayRollTaskContext) {
        this.getView().getParentView().getPageCache().put("calPayRollTaskContext", SerializationUtils.toJsonString(calPayRollTaskContext));
    }

    /**
     * 同步校验证书，计算人数不超过配置的最大同步校验人数时使用
     *
     * @param validDatas 任务数据
     * @return 校验结果,true:校验成功/false:校验失败
     */
    protected boolean checkCert(List<CalPayRollTask> validDatas) {
        // Returns true without calling CalHelper when there are no tasks or no persons at all.
        if (CollectionUtils.isEmpty(validDatas)) {
            return true;
        }
        // Persons are de-duplicated across tasks, so the check runs once on the whole set.
        Set<Long> calPersonIdSet = new HashSet<>(16);
        for (CalPayRollTask calTask : validDatas) {
            if (CollectionUtils.isNotEmpty(calTask.getCalPersons())) {
                calPersonIdSet.addAll(calTask.getCalPersons());
            }
        }
        if (CollectionUtils.isEmpty(calPersonIdSet)) {
            return true;
        }
        Map<String, Object> result = CalHelper.checkCert(new ArrayList<>(calPersonIdSet), validDatas);
        // Prompts are shown on this view whatever the outcome; the caller cancels on a false
        // success.
        CalHelper.handlePrompts(result, this.getView());
        return (boolean) result.get("success");
    }

    /**
     * 异步校验证书，校验进度和结果写入缓存
     */
    private boolean asynCheckCert(List<CalPayRollTask> validDatas, String cacheUUID) {
        // Cache keyed by the current user; the entries inside carry the cacheUUID suffix, so the
        // parent can follow this run's progress.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_%s", RequestContext.get().getCurrUserId()));
        Map<String, Object> currentResult = null;
        Integer finishCheckCertCount = 0;
        for (CalPayRollTask calPayRollTask : validDatas) {
            // Checks one task at a time so progress can be written after each task.
            Map<String, Object> result = CalHelper.checkCert(new ArrayList<>(calPayRollTask.getCalPersons()), Lists.newArrayList(calPayRollTask));
            boolean success = (boolean) result.get("success");
            String msg = (String) result.get("msg");
            String infoType = (String) result.get("infoType");
            // Cumulative progress, e.g. tasks of 300 and 200 persons write 300, then 500.
            finishCheckCertCount += calPayRollTask.getCalPersons().size();
            appCache.put(String.format(Locale.ROOT, "finish_check_cert_%s", cacheUUID), finishCheckCertCount);
            // The first failing task stops the loop: the fail flag and its result are cached, and
            // later tasks are not checked.
            if (!success) {
                appCache.put(String.format(Locale.ROOT, "check_cert_fail_%s", cacheUUID), "1");
                appCache.put(String.format(Locale.ROOT, "check_cert_result_%s", cacheUUID), result);
                return false;
            }
            // A result with an empty msg replaces whatever result was kept before.
            if (SWCStringUtils.isEmpty(msg)) {
                currentResult = result;
                continue;
            }
            if (currentResult == null) {
                currentResult = result;
                continue;
            }
            // A negative comparison keeps the new result; zero merges message lists without
            // duplicates; a positive value keeps the current one.
            int compareResult = CalHelper.compareInfoLevel((String) currentResult.get("infoType"), infoType);
            if (compareResult < 0) {
                currentResult = result;
                continue;
            }
            if (compareResult == 0) {
                List<String> currentMessageList = (List<String>) currentResult.getOrDefault("messageList", new ArrayList<>(10));
                List<String> messageList = (List<String>) result.getOrDefault("messageList", new ArrayList<>(10));
                for (String message : messageList) {
                    if (!currentMessageList.contains(message)) {
                        currentMessageList.add(message);
                    }
                }
                currentResult.put("messageList", currentMessageList);
            }
        }
        // Still null only when validDatas was empty, which returns false.
        if (currentResult == null) {
            return false;
        }
        // The kept messages are joined with newlines into msg, and the result is cached for the
        // parent to show.
        List<String> messageList = (List<String>) currentResult.getOrDefault("messageList", new ArrayList<>(10));
        StringBuilder sb = new StringBuilder();
        for (String message : messageList) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(message);
        }
        currentResult.put("msg", sb.toString());
        appCache.put(String.format(Locale.ROOT, "check_cert_result_%s", cacheUUID), currentResult);
        return true;
    }
}
