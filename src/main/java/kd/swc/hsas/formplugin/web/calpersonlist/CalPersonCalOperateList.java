/*
 * Runs three operations on a payroll task's calculation-person list: calculate, cancel calculation
 * (roll back) and view calculation history. beforeDoOperation dispatches on the inherited
 * calPersonOperationEnum and releases the task lock if any branch throws. Calculation validates
 * the task, keeps only eligible persons, writes counts and dates into the task's operation
 * parameters and opens a mode-confirm dialog. closedCallBack then opens either a check-wait page
 * or a progress page that polls an app cache keyed by a UUID. Cancel filters persons by
 * rollback-eligible status, parks their IDs as JSON in the page cache, and after confirmation
 * reads them back, logs the operation, starts the rollback and opens its progress page.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.swc.hsas.business.cal.check.SalaryCalCheckService;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.cal.service.CalRollBackService;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTask.CancelEnum;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsas.formplugin.web.guide.AbstractCalPersonList;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.CalConstants;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算人员处理核算的操作类
 *
 */
public class CalPersonCalOperateList extends AbstractCalPersonList {
    private final static Log logger = LogFactory.getLog(CalPersonCalOperateList.class);
    /**
     * Page-cache key for the JSON list of calculation-person IDs to roll back; cancelCal writes it
     * before the confirm dialog opens and doCancelCal reads it after the dialog returns success.
     */
    private static final String BK_CAL_ID_LIST_CACHE_KEY = "BK_CAL_ID_LIST_CACHE_KEY";
    /**
     * Callback action ID shared by openCancelCalConfirmPage and the matching branch in
     * closedCallBack.
     */
    private static final String CANCEL_CAL_CONFIRM = "cancelCalConfirm";
    /**
     * 可进行取消计算的核算状态
     */
    public static final Set<String> CAL_ROLL_BACK_STATUS_FOR_TAX = new HashSet<>(
            Arrays.asList(CalStateEnum.PULLTAX_ERROR.getCode(),
                CalStateEnum.AFTERCAL_ERROR.getCode(),
                CalStateEnum.ALL_CALED.getCode(),
                CalStateEnum.CANCELCAL_ERROR.getCode(),
                CalStateEnum.PRECAL_ERROR.getCode(),
                CalStateEnum.PARTIAL_CALED.getCode(),
                CalStateEnum.PUSHTAX_ERROR.getCode(),
                CalStateEnum.TAXCAL_ERROR.getCode()));
    /**
     * Builds a new list on each call, in the order calculate, cancel calculation, view calculation
     * history.
     */
    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CAL);
        calPersonOperationEnums.add(CalPersonOperationEnum.CANCEL_CAL);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEWCALREPORTHIS);
        return calPersonOperationEnums;
    }

    /**
     * Returns false only for viewing history; calculate, cancel and any other value return true.
     */
    @Override
    protected boolean operationMutex() {
        switch (calPersonOperationEnum) {
            case OP_VIEWCALREPORTHIS :
                return false;
            default :
                return true;
        }
    }
    /**
     * Viewing history needs no selected rows, because openCalreportHis filters by the task ID
     * alone; every other operation returns true.
     */
    @Override
    protected boolean isSelectData() {
        switch (calPersonOperationEnum) {
        case OP_VIEWCALREPORTHIS :
            return false;
        default :
            return true;
        }
    }

    /**
     * Returns false for every operation, whatever is passed in.
     */
    @Override
    protected boolean afterOperationUpdateView(CalPersonOperationEnum calPersonOperationEnum) {
        return false;
    }

    /**
     * Setting CancelEnum.Cancel or Confirm on calPayRollTask is how each branch reports whether
     * the operation stops or waits on a dialog. If any branch throws, the catch releases the lock
     * held on hsas_calpayrolltask, keyed by the task ID as a string and the current operation key.
     */
    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        try {
            switch (calPersonOperationEnum) {
                case OP_VIEWCALREPORTHIS :
                    this.openCalreportHis();
                    break;
                case OP_CAL :
                    checkCalRecordState(calPayRollTask);
                    break;
                case CANCEL_CAL :
                    this.cancelCal(calPayRollTask);
                    break;
                default :
                    break;
            }
        } catch (Exception e) {
            // 释放核算任务的锁
            PayrollTaskHelper.release("hsas_calpayrolltask",
                    String.valueOf(calPayRollTask.getCalPayRollTaskId()),
                    this.calPersonOperationEnum.getOperationKey());
            // Rethrown after the lock is released, so the operation still fails visibly instead of
            // being swallowed.
            throw e;
        }
    }

    /**
     * 计算前校验，校验通过后弹出计算方式确认页，否则弹出提示信息。
     */
    private void checkCalRecordState(CalPayRollTask calPayRollTask) {
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        // The task record is loaded once and reused for the pre-check and later for its dates,
        // proration flag and task type.
        DynamicObject taskDyObj = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        //非法，进行提示
        Map<String, Object> extParmaMap = new HashMap<>(16);
        SalaryCalCheckService salaryCalCheckService = new SalaryCalCheckService();
        // beforeCalCheck returns a non-empty message on failure and may fill extParmaMap with
        // isShowForm, failList and title, which are read below.
        String errorMsg = salaryCalCheckService.beforeCalCheck(calPayRollTask, taskDyObj, extParmaMap);
        if (SWCStringUtils.isNotEmpty(errorMsg)) {
            // 释放锁
            calPayRollTask.setCancelEnum(CancelEnum.Cancel);
            // A missing isShowForm counts as false, so the plain error notification is shown
            // instead of the result form.
            Boolean isShowForm = (Boolean) extParmaMap.get("isShowForm");
            if (isShowForm != null && isShowForm) {
                List<String> failList = (List<String>) extParmaMap.get("failList");
                String title = (String) extParmaMap.get("title");
                String operateName = ResManager.loadKDString("操作结果", "CalPersonCalOperateList_10", "swc-hsas-formplugin", new Object[0]);
                FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failList);
                this.getView().showForm(parameters);
            } else {
                this.getView().showErrorNotification(errorMsg);
            }
            return;
        }
        List<Long> calPersons = calPayRollTask.getCalPersons();
        // Only the selected persons that may be calculated come back; an empty result means none
        // of the selection qualifies, so the task is cancelled with the eligibility message.
        DynamicObjectCollection calPersonDataList = CalHelper.getCalPersonData(calPersons, taskId, null);
        if (calPersonDataList.isEmpty()) {
            // 只有核算状态为未计算、税前计算完成、计算完成、计算失败，且停缓发状态不为终止发放的数据，才能进行计算
            String msg = ResManager.loadKDString("只有核算状态为未计算、税前计算完成、计算完成、计算失败，且停缓发状态不为终止发放的数据，才能进行计算。",
                    "CalPersonCalOperateList_13", "swc-hsas-formplugin", new Object[0]);
            calPayRollTask.setCancelEnum(CancelEnum.Cancel);// 解除锁
            this.getView().showErrorNotification(msg);
            return;
        }
        // The calculation type defaults to "cal" and becomes "preTaxCal" only when the task's
        // openTaxCal flag equals "1"; any other value keeps "cal".
        String calType = "cal";
        if (SWCStringUtils.equals("1", calPayRollTask.getOpenTaxCal())) {
            calType = "preTaxCal";
        }
        List<Long> calPersonIdList = calPersonDataList.stream().map(obj -> obj.getLong("id"))
                .collect(Collectors.toList());
        // The values below go into the task's operation-parameter map, alongside the status groups
        // that groupByCalStatusForCalPerson adds.
        Map<String, String> operationParam = calPayRollTask.getOperationParam();
        //按核算状态分组
        CalHelper.groupByCalStatusForCalPerson(calPersonDataList, operationParam);
        // The task's person list is replaced by the eligible IDs, so later steps work only on rows
        // that passed the filter.
        calPayRollTask.setCalPersons(calPersonIdList);
        Boolean isHandleProration = taskDyObj.getBoolean("ishandleproration");
        // Task dates are passed as yyyy-MM-dd text, and the proration flag as "true" or "false".
        operationParam.put("enddate",
                SWCDateTimeUtils.format(taskDyObj.getDate("enddate"), "yyyy-MM-dd"));
        operationParam.put("startdate",
                SWCDateTimeUtils.format(taskDyObj.getDate("startdate"), "yyyy-MM-dd"));
        operationParam.put("calType", calType);
        operationParam.put("ishandleproration", String.valueOf(isHandleProration));
        // Counts are derived from the two lists: with 10 selected and 7 eligible, totalCount is
        // 10, calCount is 7 and unCalCount is 3.
        operationParam.put("totalCount", String.valueOf(calPersons.size()));
        operationParam.put("calCount", String.valueOf(calPersonIdList.size()));
        operationParam.put("unCalCount", String.valueOf(calPersons.size() - calPersonIdList.size()));
        // The task waits on the dialog rather than being cancelled; its answer arrives in
        // closedCallBack under the action ID "hsas_calconfirm".
        calPayRollTask.setCancelEnum(CancelEnum.Confirm);// 弹窗提示，待确认
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calmodeconfirm");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calconfirm"));
        showParameter.setCustomParam("taskType", taskDyObj.getString("tasktype"));
        showParameter.setCustomParam("calTaskId", taskId);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Each branch is chosen by the action ID given to the CloseCallBack of the page that just
        // closed.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object data = e.getReturnData();
        // A non-null return means the user confirmed; it is a map with taskInfo (task ID to person
        // count) and cacheUUID.
        if (SWCStringUtils.equals(actionId, "hsas_calconfirm")) {
            // 处理[核算确认]弹窗的逻辑
            if (data != null) {
                // 打开核算进度条页面
                Map<String, Object> backData = (Map<String, Object>) data;
                Map<Long, Integer> taskPersonMap = (Map<Long, Integer>) backData.get("taskInfo");
                String cacheUUID = backData.get("cacheUUID").toString();

                // Person counts are summed across tasks, e.g. {t1: 300, t2: 250} gives 550.
                int personCount = 0;
                for (Map.Entry<Long, Integer> entry : taskPersonMap.entrySet()) {
                    personCount += entry.getValue();
                }
                // 根据不同人数打开不同的进度条页面
                if (personCount > CalConstants.SYN_CHECK_CERT_MAX_KEY) {
                    // 打开计算校验进度条页面
                    this.openCalCheckWaitPage(cacheUUID, personCount);
                } else {
                    // 打开计算进度条页面
                    this.openCalProcessPage(cacheUUID);
                }
            } else {
                // The dialog closed without data, so the lock taken for the operation is released
                // and the list refreshed.
                this.releaseDistributedLock();
                this.getView().invokeOperation("refresh");
            }
        } else if (SWCStringUtils.equals(actionId, "hsas_calprogress")) {
            this.getView().invokeOperation("refresh");
        } else if (SWCStringUtils.equals(actionId, "hsas_calcheckwait")) {
            // 处理人数较多时的业务流程
            Map<String, Object> backData = (Map<String, Object>) data;
            if (backData == null || backData.get("cacheUUID") == null) {
                return;
            }
            String cacheUUID = backData.get("cacheUUID").toString();
            // The check result sits in a per-user cache under check_cert_result_<cacheUUID> and is
            // removed right after reading, so each result is consumed once.
            ISWCAppCache appCache = SWCAppCache
                    .get(String.format(Locale.ROOT, "SWC_CALCHECK_%s", RequestContext.get().getCurrUserId()));
            String checkCertResultKey = String.format(Locale.ROOT, "check_cert_result_%s", cacheUUID);
            Map<String, Object> result = appCache.get(checkCertResultKey, Map.class);
            appCache.remove(checkCertResultKey);

            // 处理结果
            result.put("isCurrentView", Boolean.TRUE);
            CalHelper.handlePrompts(result, this.getView());
            // Anything but Boolean.TRUE under success stops the flow, including a missing value or
            // the string "true".
            if (!Boolean.TRUE.equals(result.get("success"))) {
                return;
            }
            // 有错误信息时提示错误，否则打开计算进度条页面
            Map<String, String> errMap = (Map<String, String>) backData.get("errMap");
            // With an errMap present the progress page never opens; an empty errMsg in it shows
            // nothing at all.
            if (errMap != null) {
                String errMsg = errMap.get("errMsg");
                if (SWCStringUtils.isNotEmpty(errMsg)) {
                    this.getView().showErrorNotification(errMsg);
                }
            } else {
                // 打开计算进度条页面
                this.openCalProcessPage(cacheUUID);
            }
        } else if (SWCStringUtils.equals(CANCEL_CAL_CONFIRM, actionId)) {
            // Rollback runs only when the returned map's result equals "success"; a null return or
            // any other result releases the lock. The list refreshes in both cases.
            if (data == null || !SWCStringUtils.equals("success", (String) ((Map) data).get("result"))) {
                this.releaseDistributedLock();
            } else {
                this.doCancelCal();
            }
            this.getView().invokeOperation("refresh");
        } else if (SWCStringUtils.equals(actionId, "cancelCal")) {
            // Closing the rollback progress page only refreshes the list.
            this.getView().invokeOperation("refresh");
        } else if (SWCStringUtils.equals(actionId, "closecaldetailpage")){
            // The detail picker returns selected rows; only the first row's primary key is used as
            // the result template ID.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
            if (!SWCObjectUtils.isEmpty(returnData)) {
                ListSelectedRow selectRow = returnData.get(0);
                Long calResultTplId = (Long) selectRow.getPrimaryKeyValue();
                Long calTaskId = getCalTaskId();
                FormShowParameter formShowParameter = SalaryDetailResultListHelper.openCalResultDetailPage(calResultTplId,
                        calTaskId, this.getView().getPageId());
                // A null show parameter is treated as the task no longer existing.
                if (formShowParameter == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前核算任务可能被删除,请检查。", "CalPersonF7List_1", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * 打开计算进度页
     */
    private void openCalProcessPage(String cacheUUID) {
        // The worker fills these caches under the same UUID: the error cache stops the wait at
        // once with its message, and the param cache carries the progress-page parameters.
        ISWCAppCache errMsgCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_ERRMSG_%s", cacheUUID));
        ISWCAppCache calParamCache = SWCAppCache.get(String.format(Locale.ROOT, "swc_cal_param_%s", cacheUUID));
        List<Map<String, Object>> param = new ArrayList<>(10);
        // Polls up to 60 times with a one-second sleep between tries, so the wait lasts about a
        // minute before giving up.
        int tryCnt = 60;
        while (tryCnt > 0) {
            String errMsg = errMsgCache.get("cal_param", String.class);
            if (SWCStringUtils.isNotEmpty(errMsg)) {
                this.getView().showErrorNotification(errMsg);
                return;
            }

            param = calParamCache.get("cal_param", List.class);
            if (!SWCListUtils.isEmpty(param)) {
                break;
            }

            try {
                Thread.sleep(1000);
                tryCnt--;
            } catch (InterruptedException exception) {
                logger.error("openCalProcessPage_getCalParam_error", exception);
            }
        }
        Long calTaskId = getCalTaskId();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calprogress"));
        // Only the first map cached under "cal_param" is used to fill the progress page
        // parameters. If the 60 polls all come back empty, the progress page is not opened.
        if (SWCListUtils.isEmpty(param)) {
            logger.error("openCalProcessPage_getCalParam_empty");
            return;
        }
        for (Map.Entry<String, Object> entry : param.get(0).entrySet()) {
            showParameter.setCustomParam(entry.getKey(), entry.getValue());
        }
        // 设置核算次数
        showParameter.setCustomParam("calTimes", getView().getFormShowParameter().getCustomParam("calTimes"));
        showParameter.setCustomParam("calTaskId", calTaskId);
        showParameter.setCustomParam("calTaskName", this.getView().getFormShowParameter().getCustomParam("name"));
        // Whether tax calculation is enabled is looked up again by task ID instead of reusing the
        // task object's flag.
        showParameter.setCustomParam("openTaxCal",TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId));
        this.getView().showForm(showParameter);
    }

    /**
     * 打开计算校验等待页
     */
    private void openCalCheckWaitPage(String cacheUUID, int personCount) {
        // Closing this page returns to closedCallBack as "hsas_calcheckwait", which expects
        // cacheUUID in the return data.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calcheckwait");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calcheckwait"));
        showParameter.setCustomParam("cacheUUID", cacheUUID);
        showParameter.setCustomParam("personCount", personCount);
        this.getView().showForm(showParameter);
    }

    /**
     * 查看计算历史
     */
    private void openCalreportHis() {
        Long calTaskId = getCalTaskId();
        // Opens the calculation records of this task in a new main tab, newest start time first.
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_calrecord");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("calTaskId", calTaskId);
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        show.setListFilterParameter(new ListFilterParameter(filters, "starttime desc"));
        // The page ID joins this view's page ID and the task ID, giving one ID per task opened
        // from this view.
        show.setPageId(this.getView().getPageId() + "_" + calTaskId);
        this.getView().showForm(show);
    }


    public void cancelCal(CalPayRollTask calPayRollTask) {
        // A matching record for the task with the code "2" blocks the cancel; the message fills
        // its %s with the task number.
        boolean calCheck = CalTableCalHelper.checkIsHasCalingRecord(calPayRollTask.getCalPayRollTaskId(),"2");
        if(calCheck){
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            String errMsg = ResManager.loadKDString("%s正在回滚中，请稍候。", "CalPersonCalOperateList_12", "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(String.format(Locale.ROOT, errMsg, calPayRollTask.getNumber()));
            return;
        }

        DynamicObject taskDyObj = CalPayrollTaskHelper.queryTaskInfoById(calPayRollTask.getCalPayRollTaskId());
        Map<String, Object> extParmaMap = new HashMap<>(16);
        SalaryCalCheckService salaryCalCheckService = new SalaryCalCheckService();
        // Same result handling as the calculation pre-check, but validated through
        // checkCalConditionInvalid.
        String errorMsg = salaryCalCheckService.checkCalConditionInvalid(calPayRollTask, taskDyObj, extParmaMap);
        if (SWCStringUtils.isNotEmpty(errorMsg)) {
            // 释放锁
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            Boolean isShowForm = (Boolean) extParmaMap.get("isShowForm");
            if (isShowForm != null && isShowForm) {
                List<String> failList = (List<String>) extParmaMap.get("failList");
                String title = (String) extParmaMap.get("title");
                String operateName = ResManager.loadKDString("操作结果", "CalPersonCalOperateList_10", "swc-hsas-formplugin", new Object[0]);
                FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failList);
                this.getView().showForm(parameters);
            } else {
                this.getView().showErrorNotification(errorMsg);
            }
            return;
        }
        List<Long> calPersonIdList =calPayRollTask.getCalPersons();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // Keeps only selected IDs whose status is in CAL_ROLL_BACK_STATUS_FOR_TAX, and reads just
        // the id field.
        QFilter filter = new QFilter("id","in",calPersonIdList);
        filter.and("calstatus","in",CAL_ROLL_BACK_STATUS_FOR_TAX);
        DynamicObjectCollection calPersonCollection = helper.queryOriginalCollection("id", new QFilter[] {filter});
        // A null or empty result cancels the operation and records a failed operation log; a
        // logging error is only logged, so the user still sees the message.
        if(calPersonCollection == null || calPersonCollection.size() == 0){
            String msg = ResManager.loadKDString("所选核算记录正在处理中/未计算/已审核，无法计算回滚。", "HSASCalTableListCalPlugin_23", "swc-hsas-formplugin", new Object[0]);
            calPayRollTask.setCancelEnum(CancelEnum.Cancel);// 解除锁
            this.getView().showErrorNotification(msg);
            //有失败的数据,记录操作日志
            try {
                MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("操作失败", "CalResultCoverListPlugin_13", "swc-hsas-formplugin");
                SWCOpLogServiceHelper.addOpLog(this.getView(), CalPersonOperationEnum.CANCEL_CAL.getOperationKey(), "",
                    enumBridge, new String[0]);
            } catch (Exception e) {
                logger.error("CalPersonCalOperateList.cancelCal: ", e);
            }
            return;
        }
        List<Long> rollBackCalIdList = calPersonCollection.stream().map(obj -> obj.getLong("id"))
                .collect(Collectors.toList());
        // With 10 selected and 6 in a rollback-eligible status, cancelCalCount is 6 and failCount
        // is 4.
        int cancelCalCount = rollBackCalIdList.size();
        int failCount = calPersonIdList.size() - cancelCalCount;
        // 1.保存需要回滚的数据ID，存入缓存
        try {
            // The IDs survive the dialog round trip as JSON in the page cache; if serialisation
            // fails it is only logged, and doCancelCal later reads an empty list.
            this.getPageCache().put(BK_CAL_ID_LIST_CACHE_KEY, JSONUtils.toString(rollBackCalIdList));
        } catch (IOException e) {
            logger.error("json to string error.", e);
        }
        // Confirm leaves the lock held until CANCEL_CAL_CONFIRM comes back to closedCallBack.
        calPayRollTask.setCancelEnum(CancelEnum.Confirm);// 弹窗提示，待确认
        // 2.弹出提示框
        this.openCancelCalConfirmPage(cancelCalCount, failCount, rollBackCalIdList);
    }

    /**
     * 打开计算回滚确认页
     */
    private void openCancelCalConfirmPage(int cancelCalCount, int failCount, List<Long> passIdList) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calconfirm");
        showParameter.setCaption(
                ResManager.loadKDString("计算回滚确认", "CalPersonCalOperateList_14", "swc-hsas-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, CANCEL_CAL_CONFIRM));
        Map<String, Object> paramMap = new HashMap<>(16);
        // Counts go to the dialog as strings, and isCancel marks it as a rollback confirmation.
        paramMap.put("cancelCalCount", String.valueOf(cancelCalCount));
        paramMap.put("failCount", String.valueOf(failCount));
        paramMap.put("isCancel", String.valueOf(true));
        // setCalTaskParam adds the passed IDs together with the task fields id, org.id,
        // payrolldate and calrulev.id.
        CalTableCalHelper.setCalTaskParam(paramMap, passIdList, this.getCalTaskInfo(
                "id,org.id,payrolldate,calrulev.id"));
        showParameter.setCustomParams(paramMap);
        this.getView().showForm(showParameter);
    }

    /**
     * 计算回滚
     */
    private void doCancelCal() {
        // 2.获取“取消计算”回滚的计算数据ID列表
        List<Long> rollBackCalIdList = this.getCancelCalDirectlyIdList(BK_CAL_ID_LIST_CACHE_KEY);
        // 3.获取核算任务ID
        long calTaskId = this.getCalTaskId();
        // 4.记录操作日志
        try {
            // The success log is written before the rollback starts; a logging failure becomes a
            // KDBizException and stops the rollback.
            MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("操作成功",
                    "CalResultCoverListPlugin_12", "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), CalPersonOperationEnum.CANCEL_CAL.getOperationKey(), "",
                    enumBridge, new String[0]);
        } catch (Exception e) {
            logger.error("CalPersonCalOperateList.doCancelCal: ", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        // 5.回滚
        CalRollBackService calRollBackService = new CalRollBackService(calTaskId, rollBackCalIdList);
        // calRollBack with "cancelcal" returns the record ID that the progress page tracks.
        Long recordId = calRollBackService.calRollBack("cancelcal", null);
        // 6.弹出进度页面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_cancelcalprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> parameterMap = new HashMap<>(8);
        parameterMap.put("calTaskId", calTaskId);
        parameterMap.put("calRecordId", recordId);
        // cancelCount is the size of the cached list, which is empty if the cache was missing or
        // unreadable.
        parameterMap.put("cancelCount", rollBackCalIdList.size());
        parameterMap.put("startTime", SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        // The task name is read by a separate getCalTaskInfo call that asks only for the name
        // field.
        parameterMap.put("calTaskName", getCalTaskInfo("name").getString("name"));
        showParameter.setCustomParams(parameterMap);
        // Closing the rollback progress page returns as "cancelCal", which refreshes the list.
        showParameter.setCloseCallBack(new CloseCallBack(this, "cancelCal"));
        this.getView().showForm(showParameter);
    }

    /**
     * 需要取消计算回滚的数据ID列表
     *
     * @param calPersonIdListCacheKey cancel cache key
     * @return List of cancel calculation
     */
    private List<Long> getCancelCalDirectlyIdList(String calPersonIdListCacheKey) {
        // 1.获取“取消计算”回滚的计算数据ID列表
        IPageCache pageCache = this.getPageCache();
        // Reads the JSON written by cancelCal under the given key.
        String cancelCalIdListStr = pageCache.get(calPersonIdListCacheKey);
        List<Long> cancelCalDirectlyIdList = null;
        try {
            cancelCalDirectlyIdList = JSONUtils.cast(cancelCalIdListStr, List.class);
        } catch (IOException e1) {
            logger.error(e1);
        }
        // A missing key or a parse failure yields an empty list, so callers never receive null.
        if (cancelCalDirectlyIdList == null) {
            cancelCalDirectlyIdList = new ArrayList<>(0);
        }
        return cancelCalDirectlyIdList;
    }
}
