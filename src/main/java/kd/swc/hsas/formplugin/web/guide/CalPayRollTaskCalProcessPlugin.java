/*
 * Shows and drives a progress dialog for a payroll calculation run that covers one or more
 * calculation tasks. The task list comes from the JSON custom parameter "params" or, when that is
 * empty, from an app cache named by cacheUUID, and getCalPayRollTaskProcessVO rebuilds it on each
 * call, so most handlers read fresh data. On each tick the save progress bar calls onProgress,
 * which refreshes the percentage, counts and elapsed time from CalProcessHandler until it reaches
 * 100. A confirmed cancel stops every record through CalTableCalService, deletes the stored
 * platform task and sets a page-cache flag that stops further polling. Closing the dialog hands an
 * unfinished run to a background task, or deletes the stored job info if the run is done; the
 * cache region "SWC_CAL_PROCESS_<traceId>" holds the job info that these paths share.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.helper.CalProcessHandler;
import kd.swc.hsas.business.cal.service.CalTableCalService;
import kd.swc.hsas.common.vo.CalPayRollTaskProcessVO;
import kd.swc.hsas.common.vo.CalProcessVO;
import kd.swc.hsbp.business.record.TaskRecordHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资核算-计算 计算过程条页面
 *
 */
public class CalPayRollTaskCalProcessPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(CalPayRollTaskCalProcessPlugin.class);
    /**
     * Serves as the operation key of the cancel action and as the callback id of the confirm box,
     * so confirmCallBack can match the reply to this dialog.
     */
    private static final String CANCEL_CAL = "cancelcal";
    private static final String BTN_CANCELCAL = "btn_cancelcal";
    private static final String SAVE_SUCC_COUNT = "savesucccount";
    private static final String SAVE_FAIL_COUNT = "savefailcount";
    private static final String SAVE_TODO_COUNT = "savetodocount";
    private static final String VIEW_CAL_RECORD = "donothing_viewcalrecord";
    private static final String VIEW_CAL_REQUEST = "donothing_viewcalrequestlist";
    private static final String MINIMIZE = "minimize";
    private static final String BTN_OK = "btn_ok";
    /**
     * Permission item id passed to hasPerm before the calculation record list may be opened.
     */
    private static final String PERMITEMID = "0SWBXI04K+PJ";
    public static final String TASK_RECORD = "task_record_%s";
    /**
     * Format for the cache key under which dispatchTask stores the background task parameters,
     * filled with the new background task id.
     */
    public static final String CAL_INFO = "calInfo_%s";
    /**
     * Key of the label that shows the save percentage, such as "45%".
     */
    public static final String SAVE_PROCESS = "saveprocess";
    private static final String KEY_ONCALAP = "oncalap";
    private static final String KEY_AFTERCALAP = "aftercalap";
    private static final String KEY_SOTPREMINDAP = "sotpremindap";
    public static final String KEY_PROGRESSAP = "progressap";

    @Override
    public void initialize() {
        super.initialize();
        ProgressBar saveProgressBar = (ProgressBar) this.getControl("saveprogressbarap");
        // Registering this plugin as listener makes the bar call onProgress on each poll while it
        // runs.
        saveProgressBar.addProgressListener(this);
        logger.info("计算进度条页面初始化");
    }

    /**
     * 绑定数据后启动进度条
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The OK button and the finished and stopped panels stay hidden until the run completes or
        // is cancelled.
        this.getView().setVisible(Boolean.FALSE, BTN_OK, KEY_AFTERCALAP, KEY_SOTPREMINDAP);
        ProgressBar saveProgressBar = (ProgressBar) this.getControl("saveprogressbarap");
        // Starts polling; from here each tick reaches onProgress and
        // queryAndSetSaveProgressDetails.
        saveProgressBar.start();
        // Null when there are neither "params" nor cached data, in which case the task and record
        // totals stay unset.
        CalPayRollTaskProcessVO calPayRollTaskProcessVO = getCalPayRollTaskProcessVO(true);
        if (calPayRollTaskProcessVO == null) {
            return;
        }
        setCalInfo(calPayRollTaskProcessVO);
    }

    /**
     * 发送请求到服务端，取数，并设置进度条
     *
     * @param evt 事件传递的值
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        Control control = (Control) evt.getSource();
        String progressKey = control.getKey();
        // Checked on every tick, so a tick that arrives after a confirmed cancel still stops the
        // bar and hides the cancel button.
        terminationCal();
        if (StringUtils.equals(progressKey, "saveprogressbarap")) {
            queryAndSetSaveProgressDetails(evt);
        }
    }

    /**
     * 取消计算，查看计算记录，查看计算请求记录
     *
     * @param args 点击按钮时候的被传递的事件值
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 操作
        FormOperate operate = (FormOperate) args.getSource();
        // Cancel does nothing directly here; it only raises the confirm box, and the actual cancel
        // runs in confirmCallBack after the user picks Yes.
        if (SWCStringUtils.equals(operate.getOperateKey(), CANCEL_CAL)) {
            //取消计算
            showCancelCalConfirmCallBack();
        } else if (SWCStringUtils.equals(operate.getOperateKey(), VIEW_CAL_RECORD)) {
            // Without the permission the operation is cancelled and the dialog stays open with an
            // error notification.
            if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", PERMITEMID)) {
                this.getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(operate.getOperateName().getLocaleValue()));
                // 不让查看
                args.setCancel(true);
                return;
            }
            //查看计算记录
            this.getView().close();
            if (getView().getParentView() != null) {
                // 刷新父页面
                Button btnRefresh = (Button) this.getView().getParentView().getControl("refresh");
                if (btnRefresh != null) {
                    btnRefresh.click();
                    getView().sendFormAction(getView().getParentView());
                }
            }
            openReportList();
        } else if (SWCStringUtils.equals(operate.getOperateKey(), VIEW_CAL_REQUEST)) {
            //查看计算请求记录
            CalProcessHandler.openRequestList(this.getView());
        }
    }

    /**
     * 确认终止计算后取消计算并删除任务记录
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        String callBackId = event.getCallBackId();
        // Only the reply to the box raised by showCancelCalConfirmCallBack is handled, and only a
        // Yes reply cancels anything.
        if (SWCStringUtils.equals(CANCEL_CAL, callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                CalPayRollTaskProcessVO calPayRollTaskProcessVO = getCalPayRollTaskProcessVO(true);
                if (calPayRollTaskProcessVO == null) {
                    return;
                }
                // False when any record failed to cancel; then the task record is kept and polling
                // goes on.
                boolean cancelFlag = cancelCal(calPayRollTaskProcessVO);
                if (!cancelFlag) {
                    return;
                }
                // 删除任务记录
                delTask(calPayRollTaskProcessVO);
                // terminationCal reads this flag on later ticks, so polling stays stopped even if
                // a tick was already queued.
                getPageCache().put("cachekey_startpropgress", "false");
                //保存进度条
                ProgressBar saveProgressBar = (ProgressBar) this.getControl("saveprogressbarap");
                saveProgressBar.stop();
                this.getView().setVisible(Boolean.FALSE, MINIMIZE, CANCEL_CAL, KEY_ONCALAP, "viewcalrequest", "remindap", KEY_PROGRESSAP, BTN_CANCELCAL);
                // After a cancel the stopped-reminder panel and OK button replace the progress
                // panel, instead of the finished panel shown on completion.
                this.getView().setVisible(Boolean.TRUE, BTN_OK, KEY_SOTPREMINDAP);
            }
        }
    }

    /**
     * 如果用户关闭页面，则还在后台运行
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Runs on every close, including after a finished or cancelled run; toBackground decides
        // whether a background task is needed.
        CalPayRollTaskProcessVO calPayRollTaskProcessVO = getCalPayRollTaskProcessVO(true);
        if (calPayRollTaskProcessVO == null) {
            return;
        }
        toBackground(calPayRollTaskProcessVO);
        // The root page is refreshed through its "refresh" operation so its list reflects the run
        // state.
        String rootPageId = calPayRollTaskProcessVO.getRootPageId();
        IFormView rootPageView = getView().getView(rootPageId);
        if (rootPageView != null) {
            rootPageView.invokeOperation("refresh");
            getView().sendFormAction(rootPageView);
        }
    }


    /**
     * 查询并设置保存进度条信息详情
     * 保存进度，保存结果，计算耗时，总数
     *
     * @param evt
     */
    private void queryAndSetSaveProgressDetails(ProgressEvent evt) {
        IFormView view = this.getView();
        // Rebuilt on every tick with stopped tasks filtered out, so the totals set just below can
        // shrink while the run goes on.
        CalPayRollTaskProcessVO calPayRollTaskProcessVO = getCalPayRollTaskProcessVO(true);
        if (calPayRollTaskProcessVO == null) {
            return;
        }
        setCalInfo(calPayRollTaskProcessVO); //提示信息：
        // The handler derives the percentage, success, fail and pending counts and the start time
        // for the tasks in the VO.
        CalProcessHandler calProcessHandler = CalProcessHandler.buildCalProcessHandler("saveprogressbarap", calPayRollTaskProcessVO);
        // 计算进度
        int saveProgressPercent = calProcessHandler.getCalProcess();
        // 已完成的保存
        Label process = (Label) this.getControl(SAVE_PROCESS);
        process.setText(String.valueOf(saveProgressPercent) + '%');
        // 保存成功的
        Label saveSuccessCount = (Label) this.getControl(SAVE_SUCC_COUNT);
        saveSuccessCount.setText(String.valueOf(calProcessHandler.getSuccessCount()));
        // 保存失败的
        Label saveFailCount = (Label) this.getControl(SAVE_FAIL_COUNT);
        saveFailCount.setText(String.valueOf(calProcessHandler.getFailCount()));
        // 待处理的
        Label saveTodoCount = (Label) this.getControl(SAVE_TODO_COUNT);
        saveTodoCount.setText(String.valueOf(calProcessHandler.getPendingCount()));
        evt.setProgress(saveProgressPercent);
        // 保存完成时
        if (saveProgressPercent > 0 && saveProgressPercent >= 100) {
            view.setVisible(Boolean.FALSE, BTN_CANCELCAL, KEY_ONCALAP);
            //隐藏取消等按钮
            this.getView().setVisible(Boolean.FALSE, MINIMIZE, CANCEL_CAL, "viewcalrequest", "remindap");
            this.getView().setVisible(Boolean.TRUE, BTN_OK, KEY_AFTERCALAP);
            ProgressBar saveProgress = (ProgressBar) this.getControl("saveprogressbarap");
            saveProgress.stop();
            CalProcessHandler.changeGreenProgressColor(this.getView(), "saveprogressbarap");
            logger.info("保存完成");
        }
        // 设置耗时
        String consumerTime = SWCDateTimeUtils.getConsumeTime(calProcessHandler.getStartTime());
        this.setText("consumetimelabe", ResManager.loadKDString("（耗时：{0}）", "CalProgressPlugin_11",
                "swc-hsas-formplugin", consumerTime));
    }

    /**
     * 终止计算后停止进度条请求
     */
    private void terminationCal() {
        // Holds "false" only after confirmCallBack finished a successful cancel; null or any other
        // value means the run continues.
        String startProgress = getPageCache().get("cachekey_startpropgress");
        if (StringUtils.equals("false", startProgress)) {
            ProgressBar save = (ProgressBar) this.getControl("saveprogressbarap");
            save.stop();
            //隐藏取消按钮
            this.getView().setVisible(Boolean.FALSE, BTN_CANCELCAL);
        }
    }

    /**
     * 设置核算任务总数和核算记录总数
     *
     * @param calPayRollTaskProcessVO
     */
    private void setCalInfo(CalPayRollTaskProcessVO calPayRollTaskProcessVO) {
        // Adds up the record counts of all tasks; with two tasks of 30 and 20 records the labels
        // read 2 tasks and 50 records.
        int calCount = 0;
        for (CalProcessVO calProcessVO : calPayRollTaskProcessVO.getCalProcessVOs()) {
            calCount += calProcessVO.getCalCount();
        }
        // The localized texts use %s placeholders, so they are filled with String.format under
        // Locale.ROOT rather than MessageFormat.
        setText("taskcount", String.format(Locale.ROOT,
                ResManager.loadKDString("本次核算任务总数：%s个", "CalPayRollTaskCalProcessPlugin_7", "swc-hsas-formplugin"),
                calPayRollTaskProcessVO.getCalProcessVOs().size()));
        setText("personcount", String.format(Locale.ROOT,
                ResManager.loadKDString("核算记录总数：%s条", "CalPayRollTaskCalProcessPlugin_8", "swc-hsas-formplugin"),
                calCount));
    }

    /**
     * 设置提示信息
     *
     * @param key
     * @param text
     */
    private void setText(String key, String text) {
        // The null check lets callers pass keys of labels that the layout may not contain.
        Label control = (Label) this.getControl(key);
        if (control != null) {
            control.setText(text);
        }
    }

    /**
     * 从页面参数或缓存中获取核算任务进度信息
     *
     * @param isFilterStop
     * @return
     */
    private CalPayRollTaskProcessVO getCalPayRollTaskProcessVO(boolean isFilterStop) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // A non-empty "params" takes precedence over the cache lookup.
        String customParam = (String) parameter.getCustomParam("params");
        CalPayRollTaskProcessVO calPayRollTaskProcessVO = null;
        if (SWCStringUtils.isEmpty(customParam)) {
            calPayRollTaskProcessVO = getCalPayRollTaskProcessVOFormCache(parameter);
            if (calPayRollTaskProcessVO == null) {
                return null;
            }
        } else {
            calPayRollTaskProcessVO = SerializationUtils
                    .fromJsonString(customParam, CalPayRollTaskProcessVO.class);
        }

        // Every caller passes true except openReportList, so the record list also includes stopped
        // tasks while the labels and progress leave them out.
        if (calPayRollTaskProcessVO != null && isFilterStop) {
            CalProcessHandler.filterStopTask(calPayRollTaskProcessVO);
        }
        return calPayRollTaskProcessVO;

    }

    /**
     * 从缓存中取数据
     *
     * @param parameter
     * @return
     */
    private CalPayRollTaskProcessVO getCalPayRollTaskProcessVOFormCache(FormShowParameter parameter) {
        String cacheUUID = (String) parameter.getCustomParam("cacheUUID");
        String traceId = (String) parameter.getCustomParam("traceId");
        String rootPageId = (String) parameter.getCustomParam("rootPageId");
        // The cache is named by the cacheUUID parameter; a missing list under "cal_param" makes
        // the whole method return null.
        ISWCAppCache calParamCache = SWCAppCache.get(String.format(Locale.ROOT, "swc_cal_param_%s", cacheUUID));
        List<Map<String, Object>> calParamList = calParamCache.get("cal_param", List.class);
        // The trace id is set before the null check, but the object is dropped if the list is
        // missing.
        CalPayRollTaskProcessVO calPayRollTaskProcessVO = new CalPayRollTaskProcessVO();
        calPayRollTaskProcessVO.setTraceId(traceId);
        if (calParamList == null) {
            return null;
        }
        List<CalProcessVO> calProcessVOS = new ArrayList<>(calParamList.size());
        for (Map<String, Object> datum : calParamList) {
            CalProcessVO calProcessVO = new CalProcessVO();
            calProcessVO.setCalType((String) datum.get("calType"));
            // The casts require the cached entries to hold Integer counts and Long ids; a value of
            // another numeric type throws ClassCastException.
            calProcessVO.setCalCount((Integer) datum.get("calCount"));
            calProcessVO.setCalRecordId((Long) datum.get("calRecordId"));
            calProcessVO.setCalTaskId((Long) datum.get("calTaskId"));
            calProcessVO.setCalPayRollTaskName((String) datum.get("calTaskName"));
            calProcessVOS.add(calProcessVO);
        }
        calPayRollTaskProcessVO.setCalProcessVOs(calProcessVOS);
        try {
            // The start time comes from the first entry only; a parse failure is logged and the
            // start time is left unset.
            calPayRollTaskProcessVO.setStartTime(SWCDateTimeUtils.parseDate(calParamList.get(0).get("starttime") + ""));
        } catch (ParseException e) {
            logger.error("date parse error", e);
        }
        calPayRollTaskProcessVO.setRootPageId(rootPageId);
        return calPayRollTaskProcessVO;
    }

    /**
     * 弹出终止计算确认框
     */
    private void showCancelCalConfirmCallBack() {
        // The callback id routes the user's reply back to confirmCallBack.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CANCEL_CAL, this);
        Map<Integer, String> btnNameMap = new HashMap<>();
        // Relabels the Cancel and Yes buttons as "取消" and "终止"; the "终止" button returns Yes.
        btnNameMap.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "CalPayRollTaskCalProcessPlugin_9",
                        "swc-hsas-formplugin"));
        btnNameMap.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("终止", "CalPayRollTaskCalProcessPlugin_10",
                        "swc-hsas-formplugin"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("未计算成功的核算记录将终止计算，是否继续？",
                "CalPayRollTaskCalProcessPlugin_11", "swc-hsas-formplugin");
        getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMap);
    }

    /**
     * 查看计算记录
     */
    private void openReportList() {
        // Reads without filtering stopped tasks, so records of tasks that were already stopped
        // still appear in the list.
        CalPayRollTaskProcessVO calPayRollTaskProcessVO = getCalPayRollTaskProcessVO(false);
        if (calPayRollTaskProcessVO == null) {
            return;
        }
        List<Long> calRecordIds = new ArrayList<>();
        calPayRollTaskProcessVO.getCalProcessVOs().forEach(calProcessVO -> {
            calRecordIds.add(calProcessVO.getCalRecordId());
        });
        List<Long> calTaskIds = new ArrayList<>();
        calPayRollTaskProcessVO.getCalProcessVOs().forEach(calProcessVO -> {
            calTaskIds.add(calProcessVO.getCalTaskId());
        });

        // Opens the calculation record list in a new main tab, filtered to these task ids, and
        // passes the record ids as a custom parameter.
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_calrecord");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("calRecordIds", calRecordIds);
        QFilter filter = new QFilter("caltask.id", "in", calTaskIds);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        show.setListFilterParameter(new ListFilterParameter(filters, ""));
        // When the parent is a request list the form is shown through the grandparent; otherwise
        // it opens through the parent, and only while the root page still exists.
        if (CalProcessHandler.isParentRequestList(this.getView())) {
            CalProcessHandler.grandfatherShow(this.getView(), show);
            return;
        }
        if (getView().getView(calPayRollTaskProcessVO.getRootPageId()) != null) {
            getView().getParentView().showForm(show);
            getView().sendFormAction(getView().getParentView());
        }
    }

    /**
     * 删除任务
     *
     * @param calPayRollTaskProcessVO
     */
    private void delTask(CalPayRollTaskProcessVO calPayRollTaskProcessVO) {
        // Same cache region that toBackground and dispatchTask use; "platformTaskInfo_%s" is read
        // and written as a fixed key in all three methods.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_PROCESS_%s", calPayRollTaskProcessVO.getTraceId()));
        JobFormInfo jobFormInfo = appCache.get("platformTaskInfo_%s", JobFormInfo.class);
        if (jobFormInfo != null) {
            // The entry is removed before the task is deleted, so a later close finds no job info
            // and does not delete it again.
            appCache.remove("platformTaskInfo_%s");
            TaskRecordHelper.delTask(jobFormInfo.getJobInfo().getTaskId(), jobFormInfo, null);
        }
    }

    /**
     * 取消计算
     *
     * @param calPayRollTaskProcessVO 核算任务业务
     */
    private boolean cancelCal(CalPayRollTaskProcessVO calPayRollTaskProcessVO) {
        // Each record is cancelled on its own, so one failure or exception does not stop the
        // others.
        CalTableCalService calService = new CalTableCalService();
        Map<String, String> cancelResult = null;
        List<String> failList = new ArrayList<>(10);
        StringBuilder msgKey = new StringBuilder();
        int successCount = 0;
        List<CalProcessVO> successRecordList = new ArrayList<>(10);
        for (CalProcessVO calProcessVO : calPayRollTaskProcessVO.getCalProcessVOs()) {
            // The builder is reused, so it is cleared before each record's message is built.
            msgKey.setLength(0);
            Long calRecordId = calProcessVO.getCalRecordId();
            // 根据计算记录id和计算任务id取消计算
            Long calTaskId = calProcessVO.getCalTaskId();
            try {
                cancelResult = calService.cancelCal(calRecordId, calTaskId);

                // A non-empty result map means failure, with the reason under "msg"; a null or
                // empty map counts as success.
                if (cancelResult != null && cancelResult.size() > 0) {
                    //单个失败
                    failList.add(msgKey.append(calProcessVO.getCalPayRollTaskName()).append('：').append(cancelResult.get("msg")).toString());
                    continue;
                }
                successCount++;
                successRecordList.add(calProcessVO);
            } catch (Exception e) {
                // An exception is treated like a failed cancel, and its message goes into the
                // failure list.
                logger.error("cancelCal error {0},核算任务名称：{1}", e, calProcessVO.getCalPayRollTaskName());
                //单个异常
                failList.add(msgKey.append(calProcessVO.getCalPayRollTaskName()).append('：').append(e.getMessage()).toString());
            }
        }
        // Returns true only when every record was cancelled.
        if (failList.size() == 0) {
            getView().showSuccessNotification(ResManager.loadKDString("终止计算成功",
                    "CalPayRollTaskCalProcessPlugin_13", "swc-hsas-formplugin"));
            return true;
        } else {
            // 成功的任务，设置缓存的值，（用于计算n条摘要的显示）
            setSuccessCancelCalProgress(successRecordList);
            // With one task its single failure message is shown as a notification; with more, a
            // result form lists the failures, e.g. 3 tasks with 1 failure gives "成功2条，失败1条".
            if (calPayRollTaskProcessVO.getCalProcessVOs().size() == 1) {
                getView().showErrorNotification(failList.get(0));
                return false;
            } else {
                // 多条
                // 操作失败的结果
                String operateName = ResManager.loadKDString("操作结果",
                        "CalPayRollTaskCalProcessPlugin_2", "swc-hsas-formplugin");
                String title = MessageFormat.format(
                        ResManager.loadKDString("本次终止计算操作成功{0}条，失败{1}条。",
                                "CalPayRollTaskCalProcessPlugin_3",
                                "swc-hsas-formplugin"), successCount, failList.size());
                FormShowParameter parameters =
                        SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failList);
                this.getView().showForm(parameters);
            }
        }
        // Partial failure also returns false, so confirmCallBack keeps the task record and
        // polling.
        return false;
    }

    /**
     * 设置成功终止计算的那些记录的缓存
     *
     * @param successRecordList
     */
    private void setSuccessCancelCalProgress(List<CalProcessVO> successRecordList) {
        ISWCAppCache calProgressAppCache = null;
        Map<String, Integer> calProgressMap = null;
        // For each cancelled record: sucesscount is set to its calCount and failcount and
        // onlyPreCalCount to zero, and other entries in an existing map are kept.
        for (CalProcessVO process : successRecordList) {
            calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", process.getCalRecordId()));
            calProgressMap = (Map<String, Integer>) calProgressAppCache.get(String.format(Locale.ROOT,
                    "calrecord_progress_%s", process.getCalRecordId()), Map.class);
            if (calProgressMap == null || calProgressMap.size() == 0) {
                calProgressMap = new HashMap<>(3);
            }
            calProgressMap.put("sucesscount", process.getCalCount());
            calProgressMap.put("failcount", 0);
            calProgressMap.put("onlyPreCalCount", 0);
            calProgressAppCache.put(String.format(Locale.ROOT, "calrecord_progress_%s", process.getCalRecordId()), calProgressMap);
        }
    }

    /**
     * 转入后台
     *
     * @param calPayRollTaskProcessVO
     */
    private void toBackground(CalPayRollTaskProcessVO calPayRollTaskProcessVO) {
        String traceId = calPayRollTaskProcessVO.getTraceId();
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_PROCESS_%s", traceId));
        JobFormInfo jobFormInfo = appCache.get("platformTaskInfo_%s", JobFormInfo.class);
        // The handler is built from a freshly read VO with stopped tasks filtered out.
        CalProcessHandler calProcessHandler = CalProcessHandler.buildCalProcessHandler("saveprogressbarap", getCalPayRollTaskProcessVO(true));
        // 未计算完成，生成后台任务
        if (calProcessHandler.getCalProcess() < 100) {
            if (jobFormInfo == null) {
                // dispatchTask stores the new job info in the cache itself and returns null when
                // no main view exists.
                jobFormInfo = dispatchTask();
            }
        } else {
            // 已经计算完成，删除后台任务
            if (jobFormInfo != null) {
                appCache.remove("platformTaskInfo_%s");
                TaskRecordHelper.delTask(jobFormInfo.getJobInfo().getTaskId(), jobFormInfo, null);
            }
        }
    }

    /**
     * 创建后台任务
     *
     * @return
     */
    private JobFormInfo dispatchTask() {
        CalPayRollTaskProcessVO calPayRollTaskProcessVO = getCalPayRollTaskProcessVO(true);
        if (calPayRollTaskProcessVO == null) {
            return null;
        }
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_PROCESS_%s", calPayRollTaskProcessVO.getTraceId()));
        // The background task gets a copy of all the dialog's custom parameters plus parentpageid.
        Map<String, Object> data = getView().getFormShowParameter().getCustomParams();
        Map<String, Object> params = new HashMap<>(data.size());
        params.putAll(data);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        params.put("parentpageid", formShowParameter.getParentPageId());
        HRBackgroundTaskHelper instance = HRBackgroundTaskHelper.getInstance();
        // Without a main view no background task is created.
        if (getView().getMainView() == null) {
            return null;
        }
        // The task is registered against the main page and the parent page ids, then shown in the
        // background task list.
        String bgTaskId = instance.createBaskgroundTask("swc_hsas_batchcal",
                ResManager.loadKDString("薪资核算(计算)", "CalPayRollTaskCalProcessPlugin_12",
                        "swc-hsas-formplugin"), true, getView().getMainView().getPageId(), getView().getParentView().getPageId(), params);
        instance.showBaskgroundTask(bgTaskId);
        JobFormInfo jobFormInfo = instance.getJobFormInfoByTaskId(bgTaskId);
        // The parameters are kept under calInfo_<bgTaskId>, and the job info goes under the fixed
        // key that delTask and toBackground read.
        appCache.put(String.format(Locale.ROOT, CAL_INFO, bgTaskId), params);
        appCache.put("platformTaskInfo_%s", jobFormInfo);
        return jobFormInfo;
    }
}
