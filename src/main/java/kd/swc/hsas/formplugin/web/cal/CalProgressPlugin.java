/*
 * Drives a modal dialog that shows a payroll calculation run's progress in up to three stages:
 * pre-tax, tax and after-tax. Before opening it shrinks the dialog when tax calculation is off,
 * and on bind it starts the stage progress bars and records the run's attempt number. Every bar
 * tick reads that stage's success, fail and only-pre-calculated counts from an application cache
 * keyed by the calculation record id, then updates labels and the percentage; a completed
 * after-tax stage or a page-cache cancel flag switches the dialog to its result or stopped layout.
 * The form's custom parameters (calRecordId, calTaskId, calCount, calTaskName, starttime,
 * openTaxCal) are the state every method reads. Closing the dialog or opening the report calls
 * toBackground, which either deletes the cached background job or dispatches one.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.bankoffer.vo.BaseDataConverter;
import kd.swc.hsas.business.cal.helper.CalProcessHandler;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.business.cal.service.CalTableCalService;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.record.TaskRecordHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 计算进度界面
 */
public class CalProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log logger = LogFactory.getLog(CalProgressPlugin.class);
    /**
     * Serves as both the cancel operation key and the confirm callback id, so confirmCallBack can
     * match the answer to this prompt.
     */
    private static final String CANCELCAL = "cancelcal";
    private static final String AFTERTAXCALPROGRESS = "aftertaxcalprogress";
    private static final String PRETAXCALPROGRESS = "pretaxcalprogress";
    private static final String TAXCALPROGRESS = "taxcalprogress";
    private static final String KEY_ONCALAP = "oncalap";
    private static final String KEY_AFTERCALAP = "aftercalap";
    private static final String KEY_SOTPREMINDAP = "sotpremindap";
    private static final String KEY_BUTTONCLOSE = "buttonclose";
    /**
     * The donothing_ keys below are the dialog's button operations, dispatched in afterDoOperation
     * and beforeDoOperation.
     */
    private static final String VIEWHIS = "donothing_viewhis";
    private static final String OK = "donothing_ok";
    private static final String MINISIZE = "donothing_minisize";
    /**
     * Permission item passed to hasPerm when checking the view-history button; used as given.
     */
    private static final String PERMITEMID = "0SWBXI04K+PJ";
    /**
     * calstatus value that toBackground counts among the task's persons to decide whether the
     * background job is still needed.
     */
    private static final String CALSTATE_CALING = "5";
    private static final String TASK_RECORD = "task_record_%s";
    /**
     * Format of the app-cache key under which dispatchTask stores the run parameters, filled with
     * the background task id.
     */
    private static final String CAL_INFO = "calInfo_%s";
    private static final String VIEW_CAL_RESULT = "viewcalresult";
    private static final String DO_NOTHING_VIEW_CAL_RESULT = "donothing_viewcalresult";
    //查看计算请求按钮
    private static final String DO_NOTHING_VIEW_CAL_REQUEST = "donothing_viewcalrequestlist";
    /**
     * Control keys hidden or shown when the run finishes or is cancelled; see
     * queryAndSetProgressDetails.
     */
    public static final String KEY_REMINDAP = "remindap";
    public static final String KEY_VIEWCALREQUEST = "viewcalrequest";
    public static final String KEY_BTNOK = "btnok";
    public static final String KEY_PROGRESSAP = "progressap";
    public static final String KEY_CONSUMETIMELABE = "consumetimelabe";
    public static final String BTN_CANCELCAL = "btn_cancelcal";

    /**
     * Tax enablement comes from the openTaxCal parameter when present, converted to Boolean, and
     * otherwise from the task's tax settings. When tax is off and the run is only pre-calculation,
     * both style blocks apply and the second wins, so the dialog opens at 600x350 instead of
     * 600x410; with tax on the form keeps its own size.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 如果没有启用个税计算，则缩小
        FormShowParameter parameter = e.getFormShowParameter();
        Object openTaxCal = parameter.getCustomParam("openTaxCal");
        Long calTaskId = (Long) parameter.getCustomParam("calTaskId");
        boolean isOnlyPreCal = isOnlyPreCal(parameter);
        boolean enableTax;
        if (openTaxCal != null) {
            enableTax = (Boolean) BaseDataConverter.convert(openTaxCal, Boolean.class);
        } else {
            enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
        }
        //较低的高度和宽度
        if (!enableTax) {
            StyleCss css = new StyleCss();
            css.setWidth("600px");
            css.setHeight("410px");
            parameter.getOpenStyle().setInlineStyleCss(css);
        }
        //未启用个税并且只是预核算的请求
        if (!enableTax && isOnlyPreCal) {
            StyleCss css = new StyleCss();
            css.setWidth("600px");
            css.setHeight("350px");
            parameter.getOpenStyle().setInlineStyleCss(css);
        }
    }

    /**
     * 是否仅仅预核算(没有正式核算)
     *
     * @param parameter
     * @return
     */
    private boolean isOnlyPreCal(FormShowParameter parameter) {
        boolean isOnlyPreCal = false;
        Long calRecordId = (Long) parameter.getCustomParam("calRecordId");
        ISWCAppCache calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", calRecordId));
        Map<String, Integer> typeCountMap = calProgressAppCache.get(String.format(Locale.ROOT, "cal_type_count_progress_%s", calRecordId), Map.class);
        if (typeCountMap != null) {
            // 计算的人数
            Integer calCount = (Integer) parameter.getCustomParam("calCount");
            Integer onlyPreCalCount = typeCountMap.get("onlyPreCalCount");
            // Integer.equals compares values, so a missing onlyPreCalCount (null) yields false
            // rather than matching.
            isOnlyPreCal = calCount.equals(onlyPreCalCount);
        }
        return isOnlyPreCal;
    }

    @Override
    public void initialize() {
        super.initialize();
        ProgressBar afterTaxCal = this.getControl(AFTERTAXCALPROGRESS);
        ProgressBar preTaxCal = this.getControl(PRETAXCALPROGRESS);
        ProgressBar taxCal = this.getControl(TAXCALPROGRESS);
        afterTaxCal.addProgressListener(this);
        preTaxCal.addProgressListener(this);
        taxCal.addProgressListener(this);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();

        // These two panels are hidden on every open regardless of tax settings.
        this.getView().setVisible(Boolean.FALSE, new String[]{"calprogressflex", "saveprogressflex"});

        ProgressBar afterTaxCalProgress = this.getControl(AFTERTAXCALPROGRESS);
        ProgressBar preTaxCalProgress = this.getControl(PRETAXCALPROGRESS);

        // Pre-tax and after-tax bars always run; the tax bar is started only when tax is enabled,
        // so TAXCALPROGRESS ticks arrive only in that case.
        preTaxCalProgress.start();
        afterTaxCalProgress.start();
        Long calTaskId = (Long) parameter.getCustomParam("calTaskId");
        Object openTaxCal = parameter.getCustomParam("openTaxCal");
        boolean enableTax;
        if (openTaxCal != null) {
            enableTax = (Boolean) BaseDataConverter.convert(openTaxCal, Boolean.class);
        } else {
            enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
        }
        // 是否开个税
        if (enableTax) {
            ProgressBar taxCalProgress = this.getControl(TAXCALPROGRESS);
            taxCalProgress.start();
        } else {
            // Without tax, the tax stage panel and its reminder label are hidden so only two
            // stages show.
            getView().setVisible(Boolean.FALSE, new String[]{"taxcalprogressflex", KEY_REMINDAP});
        }
        //是否只是预核算
        boolean isOnlyPreCal = isOnlyPreCal(parameter);
        // 算后
        if(!enableTax && isOnlyPreCal) {
            // With no tax stage and nothing going past pre-calculation, the after-calculation
            // panel would show no work, so it is hidden too.
            getView().setVisible(Boolean.FALSE, new String[]{"aftercalflex"});
        }
        // Result button, completion label, close button and stopped reminder stay hidden until
        // queryAndSetProgressDetails reveals them on completion or cancellation.
        getView().setVisible(Boolean.FALSE, new String[]{VIEW_CAL_RESULT, KEY_AFTERCALAP, KEY_BUTTONCLOSE, KEY_SOTPREMINDAP});

        // The cast unboxes the parameter, so calCount must be supplied by the opener.
        int calCount = (int) parameter.getCustomParam("calCount");
        int calTimes = countCalTimes(calTaskId);
        // Stored back into the custom parameters so dispatchTask can copy the attempt number into
        // the cached run info.
        this.getView().getFormShowParameter().setCustomParam("calTimes", calTimes);

        setCalInfo(calCount, calTimes);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (SWCStringUtils.equals(args.getOperateKey(), CANCELCAL)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CANCELCAL, this);
            // Keys are MessageBoxResult values used to relabel the buttons; confirmCallBack
            // proceeds only when the result is Yes, the button labelled 继续.
            Map<Integer, String> btnNameMap = new HashMap(16);
            btnNameMap.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "CalProgressPlugin_6", "swc-hsas-formplugin"));
            btnNameMap.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("继续", "CalProgressPlugin_7", "swc-hsas-formplugin"));

            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("未计算成功的核算记录将终止计算，是否继续？", "CalProgressPlugin_5", "swc-hsas-formplugin");
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMap);
        } else if (SWCStringUtils.equals(args.getOperateKey(), OK)) {
            this.getView().close();
            //重启定时器
            if (this.getView().getParentView() != null) {
                Button btnRefresh = this.getView().getParentView().getControl("refresh");
                if (btnRefresh != null) {
                    btnRefresh.click();
                    this.getView().sendFormAction(this.getView().getParentView());
                }
            }
        } else if (SWCStringUtils.equals(args.getOperateKey(), MINISIZE)) {
            this.getView().close();
        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        String callBackId = event.getCallBackId();

        if (SWCStringUtils.equals(CANCELCAL, callBackId) && MessageBoxResult.Yes.equals(result)) {
            FormShowParameter parameter = getView().getFormShowParameter();
            Long calRecordId = (Long) parameter.getCustomParam("calRecordId");
            Long calTaskId = (Long) parameter.getCustomParam("calTaskId");

            CalTableCalService calService = new CalTableCalService();
            try {
                // return error code
                Map<String, String> resultMap = calService.cancelCal(calRecordId, calTaskId);
                // return error msg
                if (resultMap != null && resultMap.size() > 0) {
                    this.getView().showErrorNotification(resultMap.get("msg"));
                    return;
                }
            } catch (Exception e) {
                logger.error("cancelCal error", e);
                this.getView().showErrorNotification(e.getMessage());
                return;
            }


            // This page-cache flag is the only link to the polling loop: each later tick reads it
            // and, seeing "false", stops its bar and shows the stopped layout.
            getPageCache().put("cachekey_startpropgress", "false");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (SWCStringUtils.equals(operate.getOperateKey(), VIEWHIS)) {

            // Permission is checked first; on denial the operation is cancelled and the dialog
            // stays open.
            if (!checkIsHasButtonPerssion(operate)) {
                this.getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(operate.getOperateName().getLocaleValue()));
                args.setCancel(true);
                return;
            }
            // Closes this dialog and refreshes the parent before opening the report, which is
            // shown from the parent view.
            this.getView().close();
            //重启定时器
            if (this.getView().getParentView() != null) {
                Button btnRefresh = this.getView().getParentView().getControl("refresh");
                if (btnRefresh != null) {
                    btnRefresh.click();
                    this.getView().sendFormAction(this.getView().getParentView());
                }
            }
            this.openCalReportDetail();
        } else if (SWCStringUtils.equals(operate.getOperateKey(), DO_NOTHING_VIEW_CAL_RESULT)) {
            Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
            DynamicObjectCollection calResultTplInfos = SalaryDetailResultListHelper.getCalResultTplInfo(calTaskId);
            // 只有一个薪资明细结果模板的情况,直接打开它
            if (calResultTplInfos.size() == 1) {
                DynamicObject firstObj = calResultTplInfos.get(0);
                // An empty first row ends the click without opening anything or closing the
                // dialog.
                if (SWCObjectUtils.isEmpty(firstObj)) {
                    return;
                }
                Long calResultTplId = firstObj.getLong("id");
                openCalResultPage(calResultTplId, calTaskId);

            } else {
                ListShowParameter listShowParameter = SalaryDetailResultListHelper.openCalResultTplPage(calTaskId, calResultTplInfos);
                // A null list parameter means the payroll group has no result template, so the
                // user gets a tip and the operation is cancelled.
                if (listShowParameter == null) {
                    String msg = ResManager.loadKDString("当前薪资核算组未设置薪资明细结果模板。", "HSASCalResultDetailPlugin_0",
                            "swc-hsas-formplugin");
                    this.getView().showTipNotification(msg);
                    args.setCancel(true);
                    return;
                }
                // Casts the parent to ListView, so this branch expects the dialog to have been
                // opened from a list page.
                ListView parentListView = (ListView) this.getView().getParentView();
                String parentBillFormId = parentListView.getBillFormId();
                // The close callback is set on the parameter before showForm so the shown list
                // reports its closing to the matching parent list plugin.
                setCloseCallBack(calTaskId, listShowParameter, parentBillFormId, parentListView);
                this.getView().getParentView().showForm(listShowParameter);
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().close();
            }
        } else if (SWCStringUtils.equals(operate.getOperateKey(), DO_NOTHING_VIEW_CAL_REQUEST)){
            CalProcessHandler.openRequestList(this.getView());
        }
    }

    /**
     * Chooses the parent list plugin that receives "closecaldetailpage" from the parent's bill
     * form id. For the payroll task and request lists it also stores the task id in the parent's
     * page cache under "<pageId>_cacheCalTaskId" for that callback to read. Any other form id
     * leaves the list without a close callback.
     */
    private void setCloseCallBack(Long calTaskId, ListShowParameter listShowParameter, String parentBillFormId, IFormView view) {
        if (SWCStringUtils.equals(parentBillFormId, "hsas_calperson")) {
            listShowParameter.setCloseCallBack(
                    new CloseCallBack("kd.swc.hsas.formplugin.web.calpersonlist.CalPersonCalOperateList", "closecaldetailpage"));
        } else if (SWCStringUtils.equals(parentBillFormId, "hsas_calpayrolltask")) {
            SWCPageCache parentPageCache = new SWCPageCache(view);
            parentPageCache.put(view.getPageId() + "_cacheCalTaskId", calTaskId);
            listShowParameter.setCloseCallBack(
                    new CloseCallBack("kd.swc.hsas.formplugin.web.guide.CalPayrollTaskCalList", "closecaldetailpage"));
        } else if (SWCStringUtils.equals(parentBillFormId, "hsas_calrequest")) {
            SWCPageCache parentPageCache = new SWCPageCache(view);
            parentPageCache.put(view.getPageId() + "_cacheCalTaskId", calTaskId);
            listShowParameter.setCloseCallBack(
                    new CloseCallBack("kd.swc.hsas.formplugin.web.cal.calrequest.CalRequestList", "closecaldetailpage"));
        }
    }

    /**
     * Does nothing if the helper returns no parameter. When the parent is the request list the
     * page is handed to grandfatherShow and this method returns without closing the dialog itself;
     * otherwise the page opens from the parent and the dialog closes.
     */
    private void openCalResultPage(Long calResultTplId, Long calTaskId) {
        FormShowParameter formShowParameter = SalaryDetailResultListHelper
                .openCalResultDetailPage(calResultTplId, calTaskId, this.getView().getPageId());
        if (formShowParameter == null) {
            return;
        }

        if (CalProcessHandler.isParentRequestList(this.getView())) {
            CalProcessHandler.grandfatherShow(this.getView(), formShowParameter);
            return;
        }
        this.getView().getParentView().showForm(formShowParameter);
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }

    /**
     * Opens the calculation report form in a new main tab, passing the record id as calReportId,
     * from the grandparent when the parent is the request list or else from the parent.
     */
    private void openCalReportDetail() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long calRecordId = (Long) parameter.getCustomParam("calRecordId");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calreport");
        showParameter.setCaption(ResManager.loadKDString("计算报告", "CalRecordListPlugin_5", "swc-hsas-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("calReportId", calRecordId);
        if (CalProcessHandler.isParentRequestList(this.getView())) {
            CalProcessHandler.grandfatherShow(this.getView(), showParameter);
            return;
        }
        this.getView().getParentView().showForm(showParameter);
        this.getView().sendFormAction(this.getView().getParentView());
        // Reached only on the parent branch; it decides whether the run's background job is kept,
        // deleted or created.
        toBackground();
    }

    /**
     * 获取算薪耗时
     *
     * @param startTime
     * @return
     */
    private String getCalTime(String startTime) {
        Date date;
        try {
            date = SWCDateTimeUtils.parseDate(startTime, "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException e) {
            logger.error("parse date error");
            date = new Date();
        }
        return SWCDateTimeUtils.getConsumeTime(date);
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        String startProgress = getPageCache().get("cachekey_startpropgress");
        Control control = (Control) evt.getSource();
        String progressKey = control.getKey();
        switch (progressKey) {
            case PRETAXCALPROGRESS:
            case TAXCALPROGRESS:
            case AFTERTAXCALPROGRESS:
                queryAndSetProgressDetails(evt, startProgress, progressKey);
                break;
        }

    }

    /**
     * 获取并设置进度详情
     *
     * @param evt
     * @param startProgress
     * @param progressKey
     */
    private void queryAndSetProgressDetails(ProgressEvent evt, String startProgress, String progressKey) {
        FormShowParameter parameter = getView().getFormShowParameter();
        String startTiem = (String) parameter.getCustomParam("starttime");

        Long calRecordId = (Long) parameter.getCustomParam("calRecordId");
        Long calTaskId = (Long) parameter.getCustomParam("calTaskId");
        Integer calCount = (Integer) parameter.getCustomParam("calCount");
        String calTaskName = (String) parameter.getCustomParam("calTaskName");

        ISWCAppCache calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", calRecordId));

        String cacheKey = getProgressCacheKey(progressKey, calRecordId);
        Map<String, Integer> progressMap = calProgressAppCache.get(cacheKey, Map.class);
        // 去page缓存的进度
        if (progressMap == null) {
            progressMap = FormulaCacheUtils.getCalProgerssFromPage(calRecordId, cacheKey);
        }

        Integer sucessCount = 0;
        Integer failCount = 0;
        Integer onlyPreCalCount = 0;

        if (null != progressMap && progressMap.size() > 0) {
            sucessCount = progressMap.get("sucesscount");
            failCount = progressMap.get("failcount");
            onlyPreCalCount = progressMap.get("onlyPreCalCount");
        }
        Integer pendingCount = calCount - sucessCount - failCount;
        // 已经核算完成的数量(核算完成数量+算薪失败数量+仅执行到预核算数量)
        Integer caledCount = sucessCount + failCount + onlyPreCalCount;
        //设置耗时
        String consumerTime = getCalTime(startTiem);
        // Elapsed time is recomputed from the start time on each tick of any bar, so the label
        // keeps advancing while any bar runs.
        this.setText(KEY_CONSUMETIMELABE,
                ResManager.loadKDString("（耗时：{0}）", "CalProgressPlugin_11", "swc-hsas-formplugin", consumerTime));

        setCount(progressKey, sucessCount.toString(), failCount.toString(), pendingCount.toString(), startTiem);
        Label percentLabel = getPercentLabel(progressKey);
        int progressPercent = setProgress(evt, new BigDecimal(calCount.toString()), new BigDecimal(caledCount.toString()), percentLabel);
        //增加进度条颜色
        if (progressPercent == 100) {
            CalProcessHandler.changeGreenProgressColor(this.getView(), progressKey);
        }
        // 是否被取消
        if (StringUtils.equals("false", startProgress)) {
            ProgressBar saveprogress = this.getControl(progressKey);
            saveprogress.stop();
            getView().setVisible(Boolean.FALSE, new String[]{BTN_CANCELCAL, KEY_ONCALAP, KEY_VIEWCALREQUEST, KEY_BTNOK,KEY_PROGRESSAP});
            getView().setVisible(Boolean.TRUE, new String[]{KEY_SOTPREMINDAP, KEY_BUTTONCLOSE});
        }
        //在进度全部完成时
        else if (progressPercent == 100 && SWCStringUtils.equals(progressKey, AFTERTAXCALPROGRESS)) {
            getView().setVisible(Boolean.FALSE,
                    new String[]{BTN_CANCELCAL, KEY_ONCALAP, KEY_REMINDAP, KEY_VIEWCALREQUEST, KEY_BTNOK});
            getView().setVisible(Boolean.TRUE, new String[]{VIEW_CAL_RESULT, KEY_AFTERCALAP, KEY_BUTTONCLOSE});

            // Records that stopped at pre-calculation are counted as successes for the result
            // summary.
            sucessCount = sucessCount + onlyPreCalCount;
            this.setCalResultDetail(calTaskId, calCount, calTaskName, sucessCount, failCount, progressPercent);
            // 清除薪资核算的缓存
            ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "hscs_salarycalcache_%d", calRecordId));
            appCache.clear();
        }
    }

    /**
     * 获取进度的缓存key是什么
     *
     * @param progressKey
     * @param recordId
     * @return
     */
    private String getProgressCacheKey(String progressKey, Long recordId) {
        String cacheKey = null;
        switch (progressKey) {
            case AFTERTAXCALPROGRESS:
                cacheKey = String.format(Locale.ROOT, "calrecord_progress_%s", recordId);
                break;
            case PRETAXCALPROGRESS:
                cacheKey = String.format(Locale.ROOT, "pretax_cal_progress_%s", recordId);
                break;
            case TAXCALPROGRESS:
                cacheKey = String.format(Locale.ROOT, "tax_cal_progress_%s", recordId);
                break;
        }
        return cacheKey;
    }

    /**
     * 根据进度条阶段设置对应的计算个数
     *
     * @param progressKey
     * @param successCount
     * @param failCount
     * @param pendingCount
     */
    private void setCount(String progressKey, String successCount, String failCount, String pendingCount,
            String startTiem) {
        switch (progressKey) {
            case PRETAXCALPROGRESS:
                setPreCalCount(successCount, failCount, pendingCount);
                break;
            case TAXCALPROGRESS:
                setTaxCalCount(successCount, failCount, pendingCount);
                break;
            case AFTERTAXCALPROGRESS:
                setAfterCalCount(successCount, failCount, pendingCount);
                break;
        }
    }

    /**
     * 设置预核算个数
     *
     * @param successCount
     * @param failCount
     * @param pendingCount
     */
    private void setPreCalCount(String successCount, String failCount, String pendingCount) {
        Label saveSuccLabel = this.getView().getControl("precalsucccount");
        Label saveFailLabel = this.getView().getControl("precalfailcount");
        Label savePendingLabel = this.getView().getControl("precaltodocount");
        saveSuccLabel.setText(successCount);
        saveFailLabel.setText(failCount);
        savePendingLabel.setText(pendingCount);
    }

    /**
     * 设置个税核算个数
     *
     * @param successCount
     * @param failCount
     * @param pendingCount
     */
    private void setTaxCalCount(String successCount, String failCount, String pendingCount) {
        Label saveSuccLabel = this.getView().getControl("taxcalsucccount");
        Label saveFailLabel = this.getView().getControl("taxcalfailcount");
        Label savePendingLabel = this.getView().getControl("taxcaltodocount");
        saveSuccLabel.setText(successCount);
        saveFailLabel.setText(failCount);
        savePendingLabel.setText(pendingCount);
    }

    /**
     * 设置算后核算个数
     *
     * @param successCount
     * @param failCount
     * @param pendingCount
     */
    private void setAfterCalCount(String successCount, String failCount, String pendingCount) {
        Label saveSuccLabel = this.getView().getControl("aftercalsucccount");
        Label saveFailLabel = this.getView().getControl("aftercalfailcount");
        Label savePendingLabel = this.getView().getControl("aftercaltodocount");
        saveSuccLabel.setText(successCount);
        saveFailLabel.setText(failCount);
        savePendingLabel.setText(pendingCount);
    }

    /**
     * 根据进度条key获取对应的百分比label
     *
     * @param progressKey
     * @return
     */
    private Label getPercentLabel(String progressKey) {
        Label percentLabel = null;
        switch (progressKey) {
            case PRETAXCALPROGRESS:
                percentLabel = this.getControl("precalpercent");
                break;
            case TAXCALPROGRESS:
                percentLabel = this.getControl("taxcalpercent");
                break;
            case AFTERTAXCALPROGRESS:
                percentLabel = this.getControl("aftercalpercent");
                break;
        }
        return percentLabel;
    }

    /**
     * 设置核算结果内容
     *
     * @param calTaskId
     * @param tatolCount
     * @param calTaskName
     * @param saveSucesscount
     * @param saveFailcount
     * @param calProgressPercent
     */
    private void setCalResultDetail(Long calTaskId, Integer tatolCount, String calTaskName, int saveSucesscount,
            int saveFailcount, int calProgressPercent) {

        HSASCalListHelper calListHelper = new HSASCalListHelper();
        // 从核算任务中获取相关信息
        DynamicObject taskInfo = calListHelper.getTaskInfo(calTaskId);
        Date payRollDate = taskInfo.getDate("payrolldate");
        String payRollDateStr = SWCDateTimeUtils.formatDate(payRollDate);
        // Year and month are taken as the first and second '-'-separated parts of the formatted
        // payroll date.
        String year = payRollDateStr.split("-")[0];
        String month = payRollDateStr.split("-")[1];
        int calTimes = taskInfo.getInt("calcount");
    }

    /**
     * 设置进度，并转为百分比
     *
     * @param evt
     * @param calCount
     * @param caledCount
     * @param percentLabel 百分比label
     * return 百分比
     */
    private Integer setProgress(ProgressEvent evt, BigDecimal calCount, BigDecimal caledCount, Label percentLabel) {
        StringBuilder calText = new StringBuilder();
        Integer calProgressPercent = calProgress(caledCount, calCount);
        // 设置进度
        evt.setProgress(calProgressPercent);
        calText.append(calProgressPercent).append('%');
        percentLabel.setText(calText.toString());
        return calProgressPercent;
    }

    /**
     * Fills the header: task name, total record count and the attempt number from countCalTimes.
     */
    private void setCalInfo(int calCount, int calTimes) {
        this.setText("caltaskname", (String) this.getView().getFormShowParameter().getCustomParam("calTaskName"));
        this.setText("countlabel", ResManager.loadKDString("共{0}条核算记录", "CalProgressPlugin_9",
                    "swc-hsas-formplugin", calCount));
        this.setText("caltimeslabel", ResManager.loadKDString("（第{0}次计算）", "CalProgressPlugin_10",
                "swc-hsas-formplugin", calTimes));
    }

    /**
     * set text
     *
     * @param key
     * @param text
     */
    private void setText(String key, String text) {
        Label control = this.getControl(key);
        if (control != null) {
            control.setText(text);
        }
    }

    /**
     * 计算进度
     *
     * @param caledCount
     * @param calCount
     * @return
     */
    private int calProgress(BigDecimal caledCount, BigDecimal calCount) {
        if (caledCount.compareTo(calCount) == 0) {
            return 100;
        } else {
            if (BigDecimal.ZERO.compareTo(caledCount) == 0) {
                return 0;
            }
        }
        BigDecimal progress =
                caledCount.divide(calCount, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100"));
        // 未全部完成但四舍五入后为100的时候
        if (progress.intValue() == 100 && caledCount.compareTo(calCount) != 0) {
            return 99;
        }
        return progress.intValue();
    }

    /**
     * 计算次数
     *
     * @param calTaskId
     * @return
     */
    private int countCalTimes(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("optype", "=", "1");// 计算
        int count = helper.count(new QFilter[]{filter});
        return count;
    }

    /**
     * 校验查看详情按钮权限
     *
     * @param operate
     * @return boolean
     */
    private boolean checkIsHasButtonPerssion(FormOperate operate) {
        boolean isHasPerssion = true;
        switch (operate.getOperateKey()) {
            case VIEWHIS:
                isHasPerssion = SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X",
                        "hsas_calperson", PERMITEMID);
                break;
        }
        return isHasPerssion;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        toBackground();
    }

    /**
     * 后台跑
     */
    private void toBackground() {
        // 如果还有算薪任务在跑则用background方式
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        Long calRecordId = (Long) this.getView().getFormShowParameter().getCustomParam("calRecordId");

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calTaskIdCondition = new QFilter("caltask", "=", calTaskId);
        QFilter stateCondition = new QFilter("calstatus", "=", CALSTATE_CALING);
        int count = calPersonHelper.count(new QFilter[]{calTaskIdCondition, stateCondition});

        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));

        JobFormInfo jobFormInfo =
                appCache.get(String.format(Locale.ROOT, "platformTaskInfo_%s", calRecordId), JobFormInfo.class);
        Object openTaxCal = this.getView().getFormShowParameter().getCustomParam("openTaxCal");
        boolean enableTax;
        if (openTaxCal != null) {
            enableTax = (Boolean) BaseDataConverter.convert(openTaxCal, Boolean.class);
        } else {
            enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
        }
        // 算薪的待核算人数
        Integer pendingCount = getPendingCount(calRecordId);
        // 取消算薪了则就不要算薪了
        Boolean isCancel = appCache.get(String.format(Locale.ROOT, "isCancel_%s", String.valueOf(calRecordId)), Boolean.class);
        // 启用个税时没有计算中的人员、没有待算人数、已经被取消了就要停止任务
        if (((count <= 0 && enableTax) || pendingCount <= 0) || (isCancel != null && isCancel)) {
            if (jobFormInfo != null) {
                // The cache entry is removed along with the task, so a later toBackground call can
                // decide afresh.
                appCache.remove(String.format(Locale.ROOT, "platformTaskInfo_%s", calRecordId));
                TaskRecordHelper.delTask(jobFormInfo.getJobInfo().getTaskId(), jobFormInfo, null);
            }
        } else {
            // Dispatches only when no job info is cached, since dispatchTask stores it under the
            // same platformTaskInfo key; this prevents a second background task for one record.
            if (jobFormInfo == null) {
                // 派发任务
                this.dispatchTask(getView().getFormShowParameter().getCustomParams());
            }
        }
    }

    /**
     * Uses only the after-tax map from the app cache, with no page-cache fallback. Unlike the
     * pending label, it also subtracts only-pre-calculated records: calCount 50, success 30, fail
     * 5 and onlyPreCal 10 give 5. A missing map gives calCount.
     */
    private Integer getPendingCount(Long calRecordId) {
        Integer calCount = (Integer) getView().getFormShowParameter().getCustomParam("calCount");
        ISWCAppCache calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", calRecordId));
        Map<String, Integer> progressMap =
                calProgressAppCache.get(String.format(Locale.ROOT, "calrecord_progress_%s", calRecordId), Map.class);

        Integer sucessCount = 0;
        Integer failCount = 0;
        Integer onlyPreCalCount = 0;
        if (null != progressMap && progressMap.size() > 0) {
            sucessCount = progressMap.get("sucesscount");
            failCount = progressMap.get("failcount");
            onlyPreCalCount = progressMap.get("onlyPreCalCount");
        }
        // 待核算人数
        Integer pendingCount = calCount - sucessCount - failCount - onlyPreCalCount;
        return pendingCount;
    }

    /**
     * Builds the task parameters from all form custom parameters plus the parent page id, creates
     * and shows a background task of type swc_hsas_cal captioned with the task name, and looks up
     * its job info. The parameters are then extended with calTimes and calTaskName and cached
     * under calInfo_<bgTaskId>, and the job info is cached under platformTaskInfo_<recordId> for
     * toBackground to find.
     */
    private JobFormInfo dispatchTask(Map<String, Object> data) {
        // 派发后台任务
        Map<String, Object> params = new HashMap<>(16);
        params.putAll(data);
        params.put("calRecordId", data.get("calRecordId"));
        params.put("calCount", data.get("calCount"));
        params.put("parentpageid", getView().getFormShowParameter().getParentPageId());

        HRBackgroundTaskHelper instance = HRBackgroundTaskHelper.getInstance();
        String taskName = (String) getView().getFormShowParameter().getCustomParam("calTaskName");
        // Passes the main view's and parent view's page ids so the background task is tied to
        // those pages.
        String bgTaskId = instance.createBaskgroundTask("swc_hsas_cal",
                String.format(Locale.ROOT, ResManager.loadKDString("薪资核算(%s)", "HSASCalTableListCalPlugin_10", "swc-hsas-formplugin"),
                        taskName),
                true, getView().getMainView().getPageId(), getView().getParentView().getPageId(), params);
        instance.showBaskgroundTask(bgTaskId);
        JobFormInfo jobFormInfo = instance.getJobFormInfoByTaskId(bgTaskId);

        Long calRecordId = (Long) data.get("calRecordId");

        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
        // These two entries are put after the task is created and are meant for the cached
        // run-info copy below.
        params.put("calTimes", getView().getFormShowParameter().getCustomParam("calTimes"));
        params.put("calTaskName", getView().getFormShowParameter().getCustomParam("calTaskName"));
        appCache.put(String.format(Locale.ROOT, CAL_INFO, bgTaskId), params);
        appCache.put(String.format(Locale.ROOT, "platformTaskInfo_%s", calRecordId), jobFormInfo);
        return jobFormInfo;
    }
}
