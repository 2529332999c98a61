/*
 * Drives a modal progress dialog for a batch pay-setting update, reading a progress snapshot from
 * the "hsas" app cache under a key built from the recordId in the form's customMap parameter.
 * After data binding the progress bar starts and calls onProgress on each tick. That call reloads
 * the snapshot, refreshes the total, success and fail counts, and on completion stops the bar and
 * shows the result state. Completion is status 2, or finish equal to total. The result view offers
 * an Excel export of failure rows and an OK button that returns the successful ids and may open a
 * filtered pay-setting list. Give-up and close hand cancellation flags and background-task state
 * to shared cache entries and HRBackgroundTaskHelper.
 */
package kd.swc.hsas.formplugin.web.file.subpage.paysetting;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingExportHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.PaySettingUpdateProgressInfo;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Acts as its own progress listener, so the bar's ticks come back into this plugin and no separate
 * polling object is needed.
 */
public class PaySettingUpdateProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    protected static final Log logger = LogFactory.getLog(PaySettingUpdateProgressPlugin.class);

    /**
     * Control key of the progress bar. initialize, afterBindData and onProgress all look the bar
     * up or match events by this key.
     */
    private static final String EXPORTPROGRESSBAR = "exportprogressbar";

    private static final String KEY_BTNMIN = "btn_min";
    private static final String KEY_BTNOK = "btn_ok";
    private static final String KEY_CLOSE = "btn_close";
    private static final String KEY_BTNGIVEUP = "btn_giveup";
    private static final String KEY_FAILDETAILLAB = "labelfaildetail";
    private static final String TASK_RECORD = "task_record_%s";
    /**
     * Operation key that beforeDoOperation intercepts to run updateGiveUp before the operation
     * continues.
     */
    private static final String DONOTHING_GIVEUP = "donothing_giveup";

    @Override
    public void initialize() {
        // Registration happens here so the listener is in place before afterBindData calls start;
        // otherwise onProgress would never receive ticks.
        ProgressBar progressBar = this.getControl(EXPORTPROGRESSBAR);
        progressBar.addProgressListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The fail-detail label and btn_ok are the only click sources that click acts on; any
        // other key falls through the switch.
        Label failDetailLabel = this.getView().getControl(KEY_FAILDETAILLAB);
        failDetailLabel.addClickListener(this);
        this.addClickListeners(KEY_BTNOK);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Labels and button visibility are set before binding finishes, so the first progress tick
        // starts from the correct counts.
        init();
    }

    @Override
    public void afterBindData(EventObject e) {
        ProgressBar progressBar = this.getControl(EXPORTPROGRESSBAR);
        // Starting the bar begins the periodic onProgress calls, which continue until stopProgress
        // calls stop on the same bar.
        progressBar.start();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sControl = (Control) evt.getSource();
        String key = sControl.getKey();
        switch (key) {
            case KEY_FAILDETAILLAB:
                downloadFailExcel();
                break;
            case KEY_BTNOK:
                viewUpdateResult();
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control)progressEvent.getSource();
        String progressKey = control.getKey();
        // Events from any other progress control are ignored.
        if (SWCStringUtils.equals(progressKey, EXPORTPROGRESSBAR)) {
            queryAndSetProgressDetails(progressEvent);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Expects customMap to hold a recordId. The same recordId suffix addresses both the
        // progress snapshot and the background task id.
        Map<String, Object> map = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("customMap");
        String recordId = (String) map.get("recordId");
        ISWCAppCache appCache = SWCAppCache.get("hsas");
        String progressKey = String.format(Locale.ROOT, "paySettingUpdateProgress_%s", recordId);
        PaySettingUpdateProgressInfo progress = (PaySettingUpdateProgressInfo)appCache.get(progressKey, PaySettingUpdateProgressInfo.class);
        String floatingTaskId = appCache.get(String.format(Locale.ROOT, "paySettingUpdateJob_%s", recordId), String.class);

        // With a snapshot but no background task id, the method returns here, and
        // returnDataToParent is not reached.
        if (progress != null) {
            int status = progress.getStatus();
            if (StringUtils.isEmpty(floatingTaskId)) {
                return;
            }
            // The dialog page is detached from the task before the task is either handed to the
            // background or ended.
            HRBackgroundTaskHelper.getInstance().removeProgressPageId(this.getView(), floatingTaskId);
            Boolean isBackground = (Boolean) this.getView().getFormShowParameter().getCustomParam("isBackground");
            // An unfinished update moves to the background task list unless the dialog was opened
            // with an isBackground parameter. A finished one is ended as COMPLETED.
            if (status != 2 ) {
                if (isBackground == null){
                    HRBackgroundTaskHelper.getInstance().showBaskgroundTask(floatingTaskId);
                }
            }else {
                HRBackgroundTaskHelper.getInstance().confirmEndTask(floatingTaskId, "COMPLETED");
            }
        } else {
            // A missing snapshot ends the task as ABORTED.
            HRBackgroundTaskHelper.getInstance().confirmEndTask(floatingTaskId, "ABORTED");
        }
        // Passes along any return data that viewUpdateResult stored before closing the view.
        returnDataToParent();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (DONOTHING_GIVEUP.equals(operateKey)) {
            updateGiveUp();
        }
    }

    /**
     * Does nothing when the snapshot is missing or already at status 2. Otherwise it sets the
     * cancel flag, which paySettingUpdateResult later reads to show the terminated state, and
     * resets the update lock value to "0".
     */
    private void updateGiveUp() {

        PaySettingUpdateProgressInfo paySettingUpdateProgressInfo = getPaySettingUpdateProgressInfo();
        if (paySettingUpdateProgressInfo != null) {
            int status = paySettingUpdateProgressInfo.getStatus();
            if (status != 2) {
                ISWCAppCache appCache = SWCAppCache.get("hsas");
                appCache.put("isCancelUpdatePaySetting", Boolean.TRUE);
                appCache.put("updatepaysettinglock", "0");
            }
        }
    }

    /**
     * Chooses between two entry modes. When isFromBall is true, the dialog is rebuilt from the
     * cached snapshot: the full result view if status is 2, otherwise live counts. A missing
     * snapshot leaves the form as designed. Any other opening is treated as a fresh start with
     * zero counts.
     */
    private void init() {
        Boolean isFromBall = (Boolean) this.getView().getFormShowParameter().getCustomParam("isFromBall");
        if (isFromBall != null && isFromBall) {
            Map<String, Object> map = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("customMap");
            String recordId = (String) map.get("recordId");
            ISWCAppCache appCache = SWCAppCache.get("hsas");
            String progressKey = String.format(Locale.ROOT, "paySettingUpdateProgress_%s", recordId);
            PaySettingUpdateProgressInfo progress = (PaySettingUpdateProgressInfo) appCache.get(progressKey, PaySettingUpdateProgressInfo.class);
            if (progress != null) {
                int status = progress.getStatus();
                if (status ==2) {
                    setProgressBarFormBall(progress);
                } else {
                    setProgressBarFromUpdate(progress);
                }
            }
        } else {
            setProgressBarFromInit();
        }

    }

    /**
     * Hides the OK and close buttons, the detail panel and the state image while the update runs.
     * Only the state label text is set before the customMap check.
     */
    private void setProgressBarFromInit() {
        Label stateLabel = this.getView().getControl("statelabel");
        stateLabel.setText(ResManager.loadKDString("更新中···", "PaySettingUpdateProgressPlugin_6", "swc-hsas-formplugin", new Object[0]));
        this.getView().setVisible(Boolean.FALSE, KEY_BTNOK, KEY_CLOSE);
        this.getView().setVisible(Boolean.FALSE, "detailpanel", "stateimage");

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> map = (Map<String, Object>) formShowParameter.getCustomParam("customMap");
        // With an empty customMap the count labels keep their designed text.
        if (CollectionUtils.isEmpty(map)) {
            return;
        }
        Label labelTotal = this.getView().getControl("totalnum");
        // String.valueOf turns a missing totalnum entry into the text "null".
        labelTotal.setText(String.valueOf(map.get("totalnum")));
        Label labelSuccess = this.getView().getControl("successnum");
        labelSuccess.setText("0");
        Label labelFail = this.getView().getControl("failnum");
        labelFail.setText("0");
    }

    /**
     * 设置进度条，从更新
     */
    private void setProgressBarFromUpdate(PaySettingUpdateProgressInfo progress) {

        int total = progress.getTotal();
        int success = progress.getSuccess();
        int fail = progress.getFail();
        int finish = progress.getFinish();
        // The total > 0 guard keeps BigDecimal.divide from throwing ArithmeticException on a zero
        // divisor.
        if (total > 0) {
            int percentage = calculatePercentageByDivide(finish, total);
            ProgressBar progressBar = this.getControl(EXPORTPROGRESSBAR);
            progressBar.setPercent(percentage);
        }

        setTotalSuccessAndFail(total, success, fail);
        // Give-up and minimize stay available while the job is still running; close and OK are
        // hidden until completion.
        this.getView().setVisible(Boolean.TRUE, KEY_BTNGIVEUP, KEY_BTNMIN);
        this.getView().setVisible(Boolean.FALSE, KEY_CLOSE, KEY_BTNOK, "stateimage");
    }

    /**
     * 设置进度条，从发放设置球
     */
    private void setProgressBarFormBall(PaySettingUpdateProgressInfo progress) {
        // The result view (state text, image, buttons, fail detail) is built first, then the
        // counts are filled in and the bar is pinned at 100.
        paySettingUpdateResult(progress);

        int total = progress.getTotal();
        int success = progress.getSuccess();
        int fail = progress.getFail();
        setTotalSuccessAndFail(total, success, fail);
        ProgressBar progressBar = this.getControl(EXPORTPROGRESSBAR);
        progressBar.setPercent(100);
    }

    /**
     * Runs on every tick. A missing snapshot stops the bar at once. Counts refresh even when
     * status is 0, but status 0 returns before setProgress, so the bar keeps its previous value.
     */
    private void queryAndSetProgressDetails(ProgressEvent progressEvent) {

        PaySettingUpdateProgressInfo progress = getPaySettingUpdateProgressInfo();
        if (progress == null) {
            stopProgress(progressEvent);
            return;
        }
        int status = progress.getStatus();
        int total = progress.getTotal();
        int success = progress.getSuccess();
        int fail = progress.getFail();
        int finish = progress.getFinish();
        setTotalSuccessAndFail(total, success, fail);
        int percentage = 0;
        if (status == 0 ) {
            return;
        }
        // With a nonzero status, total and finish both at 0 also count as finished, so an empty
        // batch ends at 100 rather than dividing by zero.
        if (status == 2 || total==finish) {
            percentage = 100;
            stopProgress(progressEvent);
            paySettingUpdateResult(progress);
        } else if (total > 0) {
            // Example: finish 7 of total 9 gives 0.77, which is 77 percent.
            percentage = calculatePercentageByDivide(finish, total);
        }
        progressEvent.setProgress(percentage);
    }

    /**
     * Builds the final state. If the cancel flag is set, it shows the terminated text and a
     * warning icon and clears the flag, so a later result display is not reported as terminated.
     * Otherwise it shows the completed text and a success icon.
     */
    private void paySettingUpdateResult(PaySettingUpdateProgressInfo progress) {
        ISWCAppCache appCache = SWCAppCache.get("hsas");
        Boolean isCancel = appCache.get("isCancelUpdatePaySetting",Boolean.class);
        if(null != isCancel && isCancel ){
            Label stateLabel = this.getView().getControl("statelabel");
            stateLabel.setText(ResManager.loadKDString("更新已终止","PaySettingUpdateProgressPlugin_18","swc-hsas-formplugin",new Object[0]));
            Image stateImage = this.getView().getControl("stateimage");
            stateImage.setUrl("/icons/pc/state/warning34_34.png");
            this.getView().setVisible(Boolean.TRUE, "statelabel", "stateimage");
            appCache.put("isCancelUpdatePaySetting",Boolean.FALSE);
        }else {
            Label stateLabel = this.getView().getControl("statelabel");
            stateLabel.setText(ResManager.loadKDString("更新完成", "PaySettingUpdateProgressPlugin_1", "swc-hsas-formplugin", new Object[0]));
            Image stateImage = this.getView().getControl("stateimage");
            stateImage.setUrl("/icons/pc/state/success_28_28.png");
        }

        // On completion minimize and give-up are hidden and close is shown. The fail-detail link
        // and OK button then depend on the snapshot lists.
        this.getView().setVisible(Boolean.FALSE, KEY_BTNMIN, KEY_BTNGIVEUP);
        this.getView().setVisible(Boolean.TRUE, "stateimage", KEY_CLOSE);
        int fail = progress.getFail();
        List<UpdateErrorResult> errorResultList = progress.getErrorResultList();
        showOrHideFailDetail(errorResultList, fail);

        int success = progress.getSuccess();
        List<Long> successIdList = progress.getSuccessIdList();
        showOrHideBtnOk(success, successIdList);
        // These size logs dereference both lists, so the snapshot must carry non-null success id
        // and error lists when this runs.
        logger.info("updateGiveUp,success num:{}", success);
        logger.info("updateGiveUp,successIdList size:{}", successIdList.size());
        logger.info("updateGiveUp,fail num:{}", fail);
        logger.info("updateGiveUp,errorResultList size:{}", errorResultList.size());
    }

    /**
     * Also runs when the snapshot has vanished. It restores the close button and resets the update
     * lock value to "0", whether or not the job finished.
     */
    private void stopProgress(ProgressEvent progressEvent) {
        this.getView().setVisible(Boolean.FALSE, KEY_BTNMIN);
        this.getView().setVisible(Boolean.FALSE, KEY_BTNGIVEUP);
        this.getView().setVisible(Boolean.TRUE, KEY_CLOSE);
        ProgressBar bar = (ProgressBar) progressEvent.getSource();
        bar.stop();
        ISWCAppCache appCache = SWCAppCache.get("hsas");
        appCache.put("updatepaysettinglock", "0");
    }

    /**
     * Return data exists only when viewUpdateResult has run, so a plain close sends nothing to the
     * parent.
     */
    private void returnDataToParent() {
        Object returnData = getView().getReturnData();
        if(returnData != null){
            getView().returnDataToParent(returnData);
        }
    }

    /**
     * Requires the salary-file permission item before exporting. An empty URL means there was no
     * snapshot or the export failed, and no download prompt appears.
     */
    private void downloadFailExcel() {
        long userId = RequestContext.get().getCurrUserId();
        boolean hasPerm = SWCPermissionServiceHelper.
                hasPermByPermItemNum(userId, "/UHMBBGZQ65X", "hsas_salaryfile",
                        "HRQXX0165");
        if (!hasPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("您没有“人员薪资档案”的“更新发放设置”权限。", "PaySettingUpdateProgressPlugin_17", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        String uploadUrl = getUploadUrl();
        if (SWCStringUtils.isNotEmpty(uploadUrl)) {
            // 前端弹出下载提示框
            getView().download(uploadUrl);
        }
    }

    /**
     * Requires query permission on hsas_paysetting. The success ids become the view's return data,
     * which beforeClosed passes to the parent once the close at the end fires.
     */
    private void viewUpdateResult() {
        long userId = RequestContext.get().getCurrUserId();
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_paysetting",
                "47150e89000000ac");
        if (!hasPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("您没有“薪资发放设置”的“查询”权限。", "PaySettingUpdateProgressPlugin_19", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        PaySettingUpdateProgressInfo progress = getPaySettingUpdateProgressInfo();
        List<Long> successIdList;
        if (progress == null) {
            // A vanished snapshot still yields an empty id list, so the logging and filter below
            // have a non-null list.
            successIdList = new ArrayList<>();
        } else {
            successIdList = progress.getSuccessIdList();
        }
        logger.info("SuccessIdListSize：{}", successIdList.size());
        Map<String, Object> returnData = new HashMap<>(16);
        returnData.put("successIdList", successIdList);
        this.getView().setReturnData(returnData);

        Boolean isFromBall = (Boolean) this.getView().getFormShowParameter().getCustomParam("isFromBall");
        if (isFromBall != null && isFromBall) {
            Map<String, Object> map = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("customMap");
            String recordId = (String) map.get("recordId");
            // Looks for an open view whose page id is the recordId. If there is none, the list
            // opens through the parent view instead.
            IFormView view = this.getView().getView(recordId);

            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("hsas_paysetting");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            // Restricts the opened list to the ids that updated successfully. An empty list gives
            // an "in" filter with no values.
            QFilter qFilter = new QFilter("id", "in", successIdList);
            listFilterParameter.setFilter(qFilter);
            showParameter.setListFilterParameter(listFilterParameter);
            if (view == null) {
                view = this.getView().getParentView();
            }
            view.showForm(showParameter);
            // sendFormAction pushes the showForm command to the target view, since it is issued
            // from this dialog.
            this.getView().sendFormAction(view);
        }

        this.getView().close();
    }

    /**
     * Shared snapshot lookup used by give-up, progress polling, export and result viewing. It
     * builds the same cache key as init and beforeClosed, and returns null once the cache entry is
     * gone.
     */
    private PaySettingUpdateProgressInfo getPaySettingUpdateProgressInfo() {
        Map<String, Object> map = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("customMap");
        String recordId = (String) map.get("recordId");
        ISWCAppCache appCache = SWCAppCache.get("hsas");
        return (PaySettingUpdateProgressInfo) appCache.get(
                String.format(Locale.ROOT, "paySettingUpdateProgress_%s", recordId), PaySettingUpdateProgressInfo.class);
    }

    private String getUploadUrl() {
        // Without a snapshot it returns an empty string, the value downloadFailExcel treats as
        // "nothing to download".
        PaySettingUpdateProgressInfo progress = getPaySettingUpdateProgressInfo();
        if (progress == null) {
            return "";
        }
        // 1、错误数据
        List<Map<String, Object>> errorList = convertResult(progress);

        // 3、导出
        try (SXSSFWorkbook wb = new SXSSFWorkbook(SXSSFWorkbook.DEFAULT_WINDOW_SIZE)) {
            // 3.1、错误数据上传
            String exportSheetName = ResManager.loadKDString("更新发放设置失败详情", "PaySettingUpdateProgressPlugin_8", "swc-hsas-formplugin", new Object[0]);
            // The header map fixes both the column titles and the order of values the content
            // writer takes from each row map.
            LinkedHashMap<String, String> errorExportHeaders = getExportErrorHeader();
            logger.info("PaySettingUpdateProgressPlugin createExportSheet begin 6-1");
            SXSSFSheet exportSheet = this.createExportSheet(wb, errorExportHeaders, exportSheetName);
            logger.info("PaySettingUpdateProgressPlugin write2ExportContent begin 6-2");
            PaySalarySettingExportHelper.write2ExportContent(exportSheet, 1, errorList, errorExportHeaders);

            String exportFileName = this.getExportErrorFileName();
            logger.info("PaySettingUpdateProgressPlugin writeFile begin 6-3");
            return SWCExportDataHelper.writeFile(wb, exportFileName);
        } catch (Exception e) {
            logger.error("PaySettingUpdateProgressPlugin uploadErrorInfo error 6-4", e);
            String str = ResManager.loadKDString("上传错误日志异常，请联系管理员。", "PaySettingUpdateProgressPlugin_10", "swc-hsas-formplugin", new Object[0]);
            // Any export failure is shown to the user with the exception text appended, and the
            // empty return suppresses the download.
            this.getView().showErrorNotification(str + e);
            return "";
        }
    }

    /**
     * Maps each error result to a row keyed like the export headers. errorLevel is put into the
     * map but has no header column. A null or empty list gives an empty row list, so the sheet has
     * only its header.
     */
    private List<Map<String, Object>> convertResult(PaySettingUpdateProgressInfo progress) {
        List<UpdateErrorResult> errorResultList = progress.getErrorResultList();
        if (errorResultList != null) {
            logger.info("ErrorResultListSize:{}", errorResultList.size());
        }

        List<Map<String, Object>> errorList = new ArrayList<>(10);
        if (SWCListUtils.isEmpty(errorResultList)) {
            return errorList;
        }
        for (UpdateErrorResult errorResult : errorResultList){
            Map<String, Object> exportMap = new HashMap<>(16);
            String errorReason = errorResult.getErrorReason();
            String personName = errorResult.getPersonName();
            String personNumber = errorResult.getPersonNumber();
            String salaryFileNumber = errorResult.getSalaryFileNumber();
            exportMap.put("errorLevel", errorResult.getErrorLevel());
            exportMap.put("errorMessage", errorReason);
            exportMap.put("personName", personName);
            exportMap.put("personNumber", personNumber);
            exportMap.put("salaryFileNumber", salaryFileNumber);
            errorList.add(exportMap);
        }
        return errorList;
    }

    private LinkedHashMap<String, String> getExportErrorHeader() {
        // LinkedHashMap keeps insertion order, giving the columns reason, name, person number,
        // file number.
        LinkedHashMap<String, String> errorExportHeaders = new LinkedHashMap<>(16);
        errorExportHeaders.put("errorMessage", ResManager.loadKDString("失败原因/预警提醒", "PaySettingUpdateProgressPlugin_11", "swc-hsas-formplugin", new Object[0]));
        errorExportHeaders.put("personName", ResManager.loadKDString("姓名", "PaySettingUpdateProgressPlugin_12", "swc-hsas-formplugin", new Object[0]));
        errorExportHeaders.put("personNumber", ResManager.loadKDString("工号", "PaySettingUpdateProgressPlugin_13", "swc-hsas-formplugin", new Object[0]));
        errorExportHeaders.put("salaryFileNumber", ResManager.loadKDString("档案编号", "PaySettingUpdateProgressPlugin_14", "swc-hsas-formplugin", new Object[0]));
        return errorExportHeaders;
    }

    private String getExportErrorFileName() {
        // The file name carries today's date as an eight-digit year-month-day suffix in the
        // localized pattern.
        String dateStr = SWCDateTimeUtils.format(new Date(), "yyyyMMdd");
        return String.format(Locale.ROOT, ResManager.loadKDString("更新发放设置失败详情_%s", "PaySettingUpdateProgressPlugin_9", "swc-hsas-formplugin", new Object[0]), dateStr);
    }

    private SXSSFSheet createExportSheet(SXSSFWorkbook wb, Map<String, String> errorExportHeaders, String sheetName) {
        SXSSFSheet sheet = wb.createSheet(sheetName);
        // In POI a window size of -1 keeps every row in memory instead of flushing to disk, so
        // rows stay reachable while the sheet is written.
        sheet.setRandomAccessWindowSize(-1);
        PaySalarySettingExportHelper.write2ExportHead(sheet, errorExportHeaders);
        return sheet;
    }

    /**
     * When there are no error details, the panel and link are hidden. If the fail count is still
     * nonzero, the count and details disagree, so a system-error notice is shown instead of a
     * download link.
     */
    private void showOrHideFailDetail(List<UpdateErrorResult> errorResultList, int fail) {
        if (SWCListUtils.isEmpty(errorResultList)) {
            this.getView().setVisible(Boolean.FALSE, "detailpanel", KEY_FAILDETAILLAB);
            if (fail != 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("系统异常，请联系管理员。", "PaySettingUpdateProgressPlugin_16", "swc-hsas-formplugin", new Object[0]));
            }
            logger.info("hide labelfaildetail");
        } else {
            this.getView().setVisible(Boolean.TRUE, "detailpanel", KEY_FAILDETAILLAB);
            Label labels = this.getView().getControl(KEY_FAILDETAILLAB);
            labels.setText(ResManager.loadKDString("导出失败详情", "PaySettingUpdateProgressPlugin_3", "swc-hsas-formplugin", new Object[0]));
            logger.info("show labelfaildetail");
        }
    }

    /**
     * Same check for successes. A nonzero success count with no ids shows the system-error notice,
     * and OK stays hidden because there would be nothing to open.
     */
    private void showOrHideBtnOk(int success, List<Long> successIdList) {
        if (SWCListUtils.isEmpty(successIdList)) {
            if (success != 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("系统异常，请联系管理员。", "PaySettingUpdateProgressPlugin_16", "swc-hsas-formplugin", new Object[0]));
            }
            this.getView().setVisible(Boolean.FALSE, KEY_BTNOK);
            logger.info("hide btn_ok");
        } else {
            this.getView().setVisible(Boolean.TRUE, KEY_BTNOK);
            logger.info("show btn_ok");
        }
    }

    /**
     * Fills the three count labels. Both the live polling path and the result paths use it.
     */
    private void setTotalSuccessAndFail(int total, int success, int fail) {
        Label labelTotal = this.getView().getControl("totalnum");
        labelTotal.setText(String.valueOf(total));
        Label labelSuccess = this.getView().getControl("successnum");
        labelSuccess.setText(String.valueOf(success));
        Label labelFail = this.getView().getControl("failnum");
        labelFail.setText(String.valueOf(fail));
    }

    /**
     * Divides to two decimal places rounding down, then scales by 100 and truncates. For example 1
     * of 3 gives 0.33, which is 33, and 2 of 3 gives 0.66, which is 66. The result reaches 100
     * only when finish is at least total, and callers keep total above 0.
     */
    private int calculatePercentageByDivide(int finish, int total) {
        return new BigDecimal(String.valueOf(finish)).divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_DOWN)
                .multiply(new BigDecimal("100")).intValue();
    }
}
