/*
 * Runs the progress dialog of a bank offer export. It starts with the total from the "customMap"
 * parameter and zero counts. On each progress-bar tick it reads a BankOfferProgressInfo from the
 * app cache "SWC_BANKOFFER_<recordId>" and updates the counts and the percentage. When the export
 * ends it downloads the batch files once, gathers the error rows and builds a failure workbook,
 * and it keeps that workbook's URL in the page cache for the failure-detail label. Giving up marks
 * the export as cancelled and resets the records in a new transaction. Closing hands the export
 * to, or ends, the floating background task.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankoffer;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsas.common.dto.BankOfferProgressInfo;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 报盘文件后台进度
 */
public class BankOfferExportProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static Log logger = LogFactory.getLog(BankOfferExportProgressPlugin.class);
    private static final String EXPORTPROGRESSBAR = "exportprogressbar";
    private static final String KEY_BTNMIN = "btn_min";
    private static final String KEY_BTNOK = "btn_ok";
    private static final String KEY_BTNGIVEUP = "btn_giveup";
    private static final String KEY_FAILDETAILLAB = "labelfaildetail";
    /**
     * The same key names the failure-workbook URL in the shared app cache and in this page's
     * cache.
     */
    private static final String KEY_FAILDATAILURL = "failDetailUrl";
    /**
     * A flag in the shared cache, so the batch files are downloaded on only one completed tick,
     * even after the dialog is reopened.
     */
    private static final String KEY_FILEISDOWN = "fileIsDown";
    private static final String TASK_RECORD = "task_record_%s";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The labels and buttons are set before binding, so zero counts show before the bar starts
        // ticking in afterBindData.
        init();
    }

    @Override
    public void initialize() {
        ProgressBar progressBar = (ProgressBar) this.getControl(EXPORTPROGRESSBAR);
        // Without this listener, onProgress would never receive the bar's ticks.
        progressBar.addProgressListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Label label = this.getView().getControl(KEY_FAILDETAILLAB);
        label.addClickListener(this);

    }

    @Override
    public void afterBindData(EventObject e) {
        ProgressBar progressBar = (ProgressBar) this.getControl(EXPORTPROGRESSBAR);
        // Starting the bar begins the periodic onProgress calls; stopProgress ends them.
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
            default:
                break;
        }

    }

    @Override
    public void onProgress(ProgressEvent e) {
        Control control = (Control) e.getSource();
        String progressKey = control.getKey();
        if (StringUtils.equals(progressKey, EXPORTPROGRESSBAR)) {
            // Only the export bar drives the cache polling.
            queryAndSetProgressDetails(e);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        // "refresh" is returned on every close, including after a give-up, so the parent can
        // reload.
        this.getView().setReturnData("refresh");
        Map<String, Object> map = (Map) this.getView().getFormShowParameter().getCustomParam("customMap");
        String recordId = (String) map.get("recordId");
        Boolean isFromBall = (Boolean) getView().getFormShowParameter().getCustomParam("isFromBall");
        ISWCAppCache cache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_BANKOFFER_%s", recordId));
        BankOfferProgressInfo progress = cache.get("cache_bankreport_key", BankOfferProgressInfo.class);
        String floatingTaskId = cache.get("platformTaskInfo",String.class);
        // A cached progress entry means the export was not given up, because exportGiveUp removes
        // this entry.
        if (progress != null) {
            int status = progress.getStatus();
            // Without a floating task id there is nothing to hand off or end.
            if(StringUtils.isEmpty(floatingTaskId)) {
                return;
            }
            // The page is detached from the floating task before the task is shown or ended.
            HRBackgroundTaskHelper.getInstance().removeProgressPageId(this.getView(), floatingTaskId);
            Boolean isBackground = (Boolean)getView().getFormShowParameter().getCustomParam("isBackground");
            // Status 2 is handled like the end of the export; any other status leaves the task
            // running.
            if (status != 2) {
                // The task is shown as a background task only when the page was not opened with an
                // "isBackground" parameter.
                if (isBackground == null) {
                    //取消或者全部不在后台
                    HRBackgroundTaskHelper.getInstance().showBaskgroundTask(floatingTaskId);
                }
            } else {
                HRBackgroundTaskHelper.getInstance().confirmEndTask(floatingTaskId,"COMPLETED");
            }
            // Opening from the floating ball stores FALSE; queryAndSetProgressDetails clears the
            // whole cache on completion only when this flag is FALSE.
            if (isFromBall != null && isFromBall) {
                cache.put(String.format(Locale.ROOT, "isProgressBall_%s", recordId), Boolean.FALSE);
            } else {
                cache.put(String.format(Locale.ROOT, "isProgressBall_%s", recordId), Boolean.TRUE);
            }
        } else {
            // With no progress entry left, a cancel flag set by exportGiveUp ends the floating
            // task as ABORTED.
            Boolean isCancel = (Boolean) cache.get(String.format(Locale.ROOT, "isCancel_%s", recordId), Boolean.class);
            if (isCancel != null && isCancel) {
                HRBackgroundTaskHelper.getInstance().confirmEndTask(floatingTaskId,"ABORTED");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The give-up operation only asks for confirmation; confirmCallBack does the work.
        if ("donothing_giveup".equals(operateKey)) {
            MessageBoxOptions opts = MessageBoxOptions.OKCancel;
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("giveUp", this);
            this.getView().showConfirm(ResManager.loadKDString("是否放弃导出？", "BankOfferExportProgressPlugin_1", "swc-hsas-formplugin", new Object[0]), opts, confirmCallBackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "giveUp":
                // Any result other than Yes leaves the export running.
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    exportGiveUp();
                }
                break;
            default:
        }
    }
    
    
    private void exportGiveUp(){ 
        Map<String, Object> map = (Map) this.getView().getFormShowParameter().getCustomParam("customMap");
        String recordId = (String) map.get("recordId");
        ISWCAppCache cache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_BANKOFFER_%s", recordId));
        // These pay-detail ids and "calTableIds" are read from the shared cache, where the code
        // that started the export keeps them.
        List<Long> payDetailEnableIds = cache.get("calPayDetailEnableList",List.class);
        BankOfferProgressInfo progress = cache.get("cache_bankreport_key", BankOfferProgressInfo.class);
        if(progress == null) {
            return ;
        }
        int status = progress.getStatus();
        int total = progress.getTotal();
        int finish = progress.getFinish();
        // A finished export, with status 2 or every row counted, is not cancelled.
        if(status == 2 || total == finish) {
            return ;
        }
        // The cancel flag is read later by beforeClosed. Removing the progress entry makes this
        // page's polling and BankOfferExportTask stop, since both end when the entry is null.
        cache.put(String.format(Locale.ROOT, "isCancel_%s", recordId), Boolean.TRUE);
        cache.remove("cache_bankreport_key");
        // A new transaction makes the record reset, the pay-detail reset and the calculation-table
        // update commit or roll back together.
        TXHandle ts = TX.requiresNew();
        try {
            updateBankOfferRec(recordId);
            updatePayDetailBankOfferStatus(payDetailEnableIds);
            AgencyPayWriteBackService service = new AgencyPayWriteBackService();
            Set<Long> calTableIds = cache.get("calTableIds", Set.class);
            service.updateCaltablePayState(calTableIds);
        } catch (Exception e) {
            // On failure all three updates are rolled back and only logged; the dialog still
            // closes.
            ts.markRollback();
            logger.info("export give up fail {}",e.getMessage());
        } finally {
            ts.close();
        }
        // Closing runs beforeClosed, which finds no progress entry and the cancel flag set.
        this.getView().close();
        return ;
    }
    
    /**
     * Every offer record whose "reportoperation" equals recordId goes back to the not-exported
     * state.
     */
    private void updateBankOfferRec(String recordId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankofferrrec");
        String fields = "id,reportstatus,reportoperation";
        QFilter filter = new QFilter("reportoperation","=", recordId);
        DynamicObject[] dynamicObjectCollection = helper.query(fields, new QFilter[] {filter});
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
           dynamicObject.set("reportstatus",BankOfferEnum.UNDEXPORT.getCode());
        }
        helper.save(dynamicObjectCollection);
    }
    
    private void updatePayDetailBankOfferStatus(List<Long> payDetailEnableIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        String fields = "id,bankofferstatus,bankofferlog";
        QFilter filter = new QFilter("id","in", payDetailEnableIds);
        DynamicObject[] dynamicObjectCollection = helper.query(fields, new QFilter[] {filter});
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            // A pay detail with no earlier bank offer log (id 0) goes back to not-exported; one
            // that has a log is marked invalidated.
            long id = dynamicObject.getLong("bankofferlog.id");
            if(id == 0) {
                dynamicObject.set("bankofferstatus",BankOfferEnum.UNDEXPORT.getCode());
            } else {
                dynamicObject.set("bankofferstatus",BankOfferEnum.INVALIDED.getCode());
            }
        }
        helper.update(dynamicObjectCollection);
    }

    /**
     * 初始化数据 成功条数、失败条数 计算: 共xx条数据，xx条成功，xx条失败 图标 状态
     */
    private void init() {
        Label label = (Label) getView().getControl("statelabel");
        label.setText(ResManager.loadKDString("报盘文件导出中，完成后将自动下载", "BankOfferExportProgressPlugin_5", "swc-hsas-formplugin", new Object[0]));
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> map = (Map) parameter.getCustomParam("customMap");
        // Without "customMap", only the status text is set; the counts and buttons stay as the
        // form defines them.
        if (map == null) {
            return;
        }
        Label labelTotal = (Label) getView().getControl("totalnum");
        String totalNum = String.valueOf(map.get("totalNum"));
        labelTotal.setText(totalNum);

        Label labelSuccess = (Label) getView().getControl("successnum");
        labelSuccess.setText("0");

        Label labelFail = (Label) getView().getControl("failnum");
        labelFail.setText("0");
        // While exporting, only minimize and give up are offered; the OK button, the details and
        // the state icon appear at the end.
        getView().setVisible(Boolean.TRUE, KEY_BTNMIN, KEY_BTNGIVEUP);
        getView().setVisible(Boolean.FALSE, KEY_BTNOK, "detailpanel", "stateimage");
    }

    /**
     * 中间线程不断获取返回数据，写回页面
     * 
     * @param e
     */
    private void queryAndSetProgressDetails(ProgressEvent e) {
        // 获取参数
        Map<String, Object> map = (Map) this.getView().getFormShowParameter().getCustomParam("customMap");
        String recordId = (String) map.get("recordId");
        ISWCAppCache cache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_BANKOFFER_%s", recordId));
        BankOfferProgressInfo progress = cache.get("cache_bankreport_key", BankOfferProgressInfo.class);
        // A missing entry means the export was given up or its cache was cleared, so the bar stops
        // without showing a result.
        if (progress == null) {
            stopProgress(e, recordId);
            return;
        }
        int status = progress.getStatus();
        int total = progress.getTotal();
        int success = progress.getSuccess();
        int fail = progress.getFail();
        int finish = progress.getFinish();
        Label labelSuccess = (Label) getView().getControl("successnum");
        labelSuccess.setText(String.valueOf(success));
        Label labelFail = (Label) getView().getControl("failnum");
        labelFail.setText(String.valueOf(fail));
        // 置百分比
        this.setValueToProgressPage(e, status, total, finish);
        // Status 2 or finish equal to total marks the end; the counts and percentage have already
        // been shown above.
        if (status == 2 || total == finish) {
            // 进度条停止
            this.stopProgress(e, recordId);
            exportResult(progress);
            Boolean isProgressBall = (Boolean)cache.get(String.format(Locale.ROOT, "isProgressBall_%s", recordId), Boolean.class);
            // Each batch id names a cached BankOfferBatchExportDTO that holds that batch's file
            // URLs and error rows.
            List<String> batchIds = (List<String>)cache.get("SWC_BANKOFFER_BATCH_IDS",List.class);
            List<BankOfferExportErrorDTO> allErrorDTOS = new ArrayList<>(10);
            if (batchIds != null) {
                for (String str : batchIds) {
                    BankOfferBatchExportDTO dto = cache.get(String.format(Locale.ROOT, "SWC_BANKOFFER_BATCH_%s", str), BankOfferBatchExportDTO.class);
                    // A missing batch entry ends processing early: only the failure URL is copied,
                    // and no download flag or error workbook is made.
                    if(dto == null) {
                        String excelUrl = cache.get(KEY_FAILDATAILURL, String.class);
                        getView().getPageCache().put(KEY_FAILDATAILURL, excelUrl);
                        if (isProgressBall != null && !isProgressBall) {
                            cache.clear();
                        }
                        return;
                    }
                    allErrorDTOS.addAll(dto.getExportErrorDTOS());
                    List<String> urls = dto.getUrl();
                    // The flag is set only after the loop, so every batch downloads on the same
                    // tick and none downloads again.
                    if( cache.get(KEY_FILEISDOWN, Boolean.class) == null) {
                        for(String url : urls) {
                            getView().download(url);
                        }
                    }
                }
                cache.put(KEY_FILEISDOWN, Boolean.TRUE);
            }
            // Errors raised outside the batches are stored as one JSON array string.
            String errorString = cache.get("bankOfferExportError", String.class);
            if (SWCStringUtils.isNotEmpty(errorString)) {
                List<BankOfferExportErrorDTO> errorExportDTOs = JSON.parseArray(errorString,BankOfferExportErrorDTO.class); 
                allErrorDTOS.addAll(errorExportDTOs);
            }      
            //用户没有失败数据 》》没有失败文件。
            if(CollectionUtils.isEmpty(allErrorDTOS)) {
                // A failure count with no error rows can't yield a detail file, so a general error
                // is shown.
                if(fail > 0 ) {
                    this.getView().showErrorNotification(ResManager.loadKDString("系统异常，请联系管理员。", "BankOfferExportProgressPlugin_4", "swc-hsas-formplugin", new Object[0]));
                }
                this.getView().setVisible(Boolean.FALSE, KEY_FAILDETAILLAB);
                if (isProgressBall != null && !isProgressBall) {
                    cache.clear();
                }
                return;
            }
            //用户有错误数据 》》有错误文件
            Label labels = getView().getControl(KEY_FAILDETAILLAB);
            labels.setText(ResManager.loadKDString("导出失败详情", "BankOfferExportProgressPlugin_7", "swc-hsas-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.TRUE, "detailpanel");
            // After the workbook is built, its URL is read from the shared cache and kept in the
            // page cache for the label click.
            BankOfferHelper.errorExcelExport(allErrorDTOS,recordId);
            String excelUrl = cache.get(KEY_FAILDATAILURL, String.class);
            getView().getPageCache().put(KEY_FAILDATAILURL, excelUrl);
            if (isProgressBall != null && !isProgressBall) {
                cache.clear();
            }
        }
    }

    /**
     * 显示导出完成状态并记录操作日志
     * 
     * @param progress
     */
    private void exportResult(BankOfferProgressInfo progress) {
        // The result is always shown with the success icon and "导出完成", whatever the failure count.
        getView().setVisible(Boolean.TRUE, "detailpanel", "stateimage");
        Label label = (Label) getView().getControl("statelabel");
        label.setText(ResManager.loadKDString("导出完成", "BankOfferExportProgressPlugin_3", "swc-hsas-formplugin", new Object[0]));
        Image image = this.getView().getControl("stateimage");
        image.setUrl("/icons/pc/state/success_28_28.png");
        int total = progress.getTotal();
        int success = progress.getSuccess();
        int fail = progress.getFail();
        // 写操作日志
        MultiLangEnumBridge mlEnum = new MultiLangEnumBridge("共{0}条数据，{1}条成功，{2}条失败", "BankOfferExportProgressPlugin_2", "swc-hsas-formplugin");
        // The operation log is written on the parent view; total, success and fail fill the {0},
        // {1} and {2} placeholders.
        SWCOpLogServiceHelper.addOpLog(this.getView().getParentView(), "donothing_bankoffer", "", mlEnum, new String[] {String.valueOf(total),String.valueOf(success) ,String.valueOf(fail)});
    }

    /**
     * 进度结束
     */
    private void stopProgress(ProgressEvent e, String recordId) {
        // Only OK remains, so a stopped export can no longer be given up.
        this.getView().setVisible(Boolean.FALSE, KEY_BTNMIN);
        this.getView().setVisible(Boolean.FALSE, KEY_BTNGIVEUP);
        this.getView().setVisible(Boolean.TRUE, KEY_BTNOK);
        ProgressBar bar = (ProgressBar) e.getSource();
        bar.stop();
    }

    private void setValueToProgressPage(ProgressEvent e, int status, int total, int finish) {
        int percentage = 0;
        // For example, 37 of 40 divides to 0.925 and is cut to 0.92 at two places, giving 92; a
        // total of 0 leaves 0, and the end state gives 100.
        if (status == 2 || total == finish) {
            percentage = 100;
        } else {
            if (status == 0) {
                // Status 0 returns without setting a value, so the bar keeps whatever it showed
                // before.
                return;
            }
            if (total > 0) {
                percentage =
                    new BigDecimal(String.valueOf(finish)).divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_DOWN).multiply(new BigDecimal("100")).intValue();
            }
        }
        e.setProgress(percentage);
    }

    private void downloadFailExcel() {
        // The URL is in the page cache only after completion found errors; before that the value
        // is null.
        String excelUrl = this.getView().getPageCache().get(KEY_FAILDATAILURL);
        getView().download(excelUrl);
    }
}
