/*
 * Drives a progress dialog for a calculation table export identified by the custom parameter
 * downLoadTaskId. Progress counts, the file url and any floating background task id are read from
 * an application cache region named after that id. A status string kept in this page's cache under
 * an EXPT_SUSPEND_ key tracks the dialog: 2 while exporting, 1 once cancelled, 3 once finished or
 * moved to the background. Each progress bar tick refreshes the labels, and cancelling stops the
 * bar and discards the background job. Closing before completion is intercepted with a prompt to
 * move the export into a floating background task.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsas.formplugin.web.cal.floatball.export.ExportProgressFloatBallTask;
import kd.swc.hsas.formplugin.web.cal.floatball.export.ExportProgressFloatBallTaskClick;
import kd.swc.hsbp.business.record.TaskRecordHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description: 导出进度插件
 */
public class HSASCalTableExportProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static Log logger = LogFactory.getLog(HSASCalTableExportProgressPlugin.class);
    /**
     * 转后台执行确认回调
     */
    private static final String EVENT_COMMFIREEXPORT = "ExportListConfirmCallBack";

    /** 总结果数 */
    private static final String MARK_TOTAL = "total";
    /** 已完成数 */
    private static final String COMPLETE = "complete";
    /** 进度百分比 */
    private static final String PROGRESS = "progress";
    /** 总数 */
    private static final String TOTALCOUNT = "totalCount";
    /** 进度条 */
    private static final String PROGRESSBARAP = "progressbarap";
    /** 取消按钮 */
    private static final String BTNCANCEL = "btncancel";

    private static final String OPERATEPANEL = "operatepanel";

    /**
     * Prefix of the parent page cache key that holds the download url, joined directly to the task
     * id; for example, task id T7 gives the key urlT7.
     */
    private static final String URL = "url";

    /**
     * Passed only from initialize as showProgress's flag, which selects the branch that writes the
     * percent straight to the bar instead of into a progress event.
     */
    private boolean ISINITIALIZE = true;
    private static final String TASK_RECORD = "task_record_%s";
    private static final String CAL_INFO = "calInfo_%s";

    @Override
    public void initialize() {
        super.initialize();
        ProgressBar progressBar = (ProgressBar) this.getView().getControl(PROGRESSBARAP);
        progressBar.start();
        Optional<Object> optionalInteger = Optional.empty();
        // An empty event is enough here, because the initial branch of showProgress never reads or
        // writes the event.
        showProgress(new ProgressEvent(optionalInteger), ISINITIALIZE);
        // 标记导出进度中
        setExportProgressStatus("2");
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        ProgressBar progressBar = (ProgressBar) this.getView().getControl(PROGRESSBARAP);
        // Registering this plugin as the bar's listener is what makes onProgress run on every bar
        // tick.
        progressBar.addProgressListener(this);
        this.addClickListeners(BTNCANCEL);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(BTNCANCEL, source.getKey())) {
            // beforeClosed cancels a close only while the status is 2, so setting 1 before closing
            // lets the close go through instead of bringing up the background prompt.
            setExportProgressStatus("1");
            stopProgressBar();
            this.getView().close();
            // 1.先判断是否在浮球，如在浮球则标记为中止
            if (!closeFloating()) {
                // 2.不在浮球则清空缓存
                String downLoadTaskId = (String) this.getView().getFormShowParameter().getCustomParam("downLoadTaskId");
                // Same cache region that openProgressBall writes and getCalTableExportProgressInfo
                // reads, keyed by the export's task id.
                ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALTABLE_%s", downLoadTaskId));
                // 删除TaskRecord中的作业任务
                JobFormInfo jobFormInfo = appCache.get(MessageFormat.format("prorationPlatformTaskInfo_{0}", downLoadTaskId), JobFormInfo.class);
                // The job info is present only after openProgressBall has run; without it, the
                // task record is left alone and neither cache entry is removed.
                if (ObjectUtils.isNotEmpty(jobFormInfo)) {
                    String taskId = jobFormInfo.getJobInfo().getTaskId();
                    if (StringUtils.isNotBlank(taskId)) {
                        TaskRecordHelper.delTask(taskId, jobFormInfo, null);
                    }
                    // 然后清缓存
                    appCache.remove(MessageFormat.format("prorationPlatformTaskInfo_{0}", downLoadTaskId));
                    String key = MessageFormat.format("progressInfo_{0}", downLoadTaskId);
                    // Removing the progress entry makes later reads of
                    // getCalTableExportProgressInfo return nothing for this export.
                    appCache.remove(key);
                }
            }
            String message = ResManager.loadKDString("导出数据已被终止。", "HSASCalTableExportProgressPlugin_3",
                    "swc-hsas-formplugin", new Object[0]);
            // The notice goes to the parent view because this dialog has already been asked to
            // close.
            this.getView().getParentView().showSuccessNotification(message);
            // Sends the parent view's pending actions, including the notice above, as part of this
            // click's response.
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // A status of 1 means the export was cancelled, so the bar stops and the dialog closes;
        // the label refresh below still runs on this tick.
        if (StringUtils.equals(this.getPageCache().get(getCurrentViewAppCacheKey()), "1")) {
            stopProgressBar();
            this.getView().close();
        }
        SWCPageCache cache = new SWCPageCache(this.getView().getParentView());
        // The dialog's page id is stored in the parent's page cache so the parent can find this
        // progress page; beforeClosed stores it as well.
        cache.put("progressBarPage", getView().getPageId());
        showProgress(progressEvent, false);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        String downLoadTaskId = (String) this.getView().getFormShowParameter().getCustomParam("downLoadTaskId");
        // 记录进度条页面ID
        SWCPageCache cache = new SWCPageCache(this.getView().getParentView());
        cache.put("progressBarPage", getView().getPageId());
        // Progress comes from the app cache counts when available; otherwise it falls back to the
        // parent cache value stored under progress plus the task id, and to 0 when that is missing
        // too.
        double progress = getProgress().orElseGet(() -> cache.get(PROGRESS + downLoadTaskId, Double.class) == null ? 0.0D : cache.get(PROGRESS + downLoadTaskId, Double.class));
        String status = this.getPageCache().get(getCurrentViewAppCacheKey());
        //任务状态
        int statusTask = this.getView().getFormShowParameter().getCustomParam("status") != null ? ((Integer) this.getView().getFormShowParameter().getCustomParam("status")).intValue() : 0;
        // A blank task id ends here, before any download or status change, though the page id has
        // already been stored.
        if (StringUtils.isBlank(downLoadTaskId)) {
            return;
        }
        // The export counts as finished either when the caller says so through isEndTask, or when
        // progress has reached 100 while the status is still 2.
        boolean isEndTask = Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("isEndTask")) || (progress >= 100 && StringUtils.equals(status, "2"));
        if (isEndTask) {
            //完成后关闭时下载文件
            downloadExecl((String) cache.get(URL + downLoadTaskId, String.class));
            // 结束进度的标记
            setExportProgressStatus("3");
            //任务完成关闭浮球
            closeFloating();
        } else if ((progress < 100 && StringUtils.equals(status, "2")) && statusTask == 0) {
            // The close is stopped and the user is asked instead whether to move the export to the
            // background.
            event.setCancel(true);
            changeTplConfirm();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case EVENT_COMMFIREEXPORT:
                // Any answer other than Yes leaves the dialog open with the status unchanged.
                if (event.getResult().equals(MessageBoxResult.Yes)) {
                    // 已经在背景返回浮球的，不需要再开浮球了
                    String floatingTaskId = getFloatingTaskId();
                    // When a floating task already exists, that task is shown again after
                    // detaching it from its old progress page, instead of dispatching a second
                    // job.
                    if (SWCStringUtils.isNotEmpty(floatingTaskId)) {
                        HRBackgroundTaskHelper.getInstance().removeProgressPageId(getView().getMainView(),
                                floatingTaskId);
                        HRBackgroundTaskHelper.getInstance().showBaskgroundTask(floatingTaskId);
                    } else {
                        String taskId = (String) getView().getFormShowParameter().getCustomParam("downLoadTaskId");
                        openProgressBall(taskId);
                    }
                    // Status 3 keeps beforeClosed from cancelling the close that follows and
                    // asking again.
                    setExportProgressStatus("3");
                    getView().close();
                }
                break;
            default:
                break;
        }
    }

    private void changeTplConfirm() {
        this.getView().showConfirm(ResManager.loadKDString("您确认要把导出转为后台执行？", "HSASCalTableExportProgressPlugin_8",
                        "swc-hsas-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(EVENT_COMMFIREEXPORT, this));
    }

    /**
     * 显示进度条
     *
     * @param progressEvent
     * @param flag          为true时表示为初始化状态
     */
    private void showProgress(ProgressEvent progressEvent, boolean flag) {
        String downLoadTaskId = (String) this.getView().getFormShowParameter().getCustomParam("downLoadTaskId");
        CalTableExportProgressInfo progressInfo = getCalTableExportProgressInfo(downLoadTaskId);
        String url = "";
        double progress = 0;
        int totalCount = 0;
        Long complete = 0L;
        int status = this.getView().getFormShowParameter().getCustomParam("status") != null ? ((Integer) this.getView().getFormShowParameter().getCustomParam("status")).intValue() : 0;
        // Cached progress info, when present, supplies the total, completed count, url and
        // progress; otherwise the total comes from the totalCount parameter and the url from the
        // parent page cache.
        if (ObjectUtils.isNotEmpty(progressInfo)) {
            totalCount = progressInfo.getTotal();
            Optional<Double> optionalProgress = getProgress();
            progress = optionalProgress.isPresent() ? optionalProgress.get() : 0;
            complete = (long) progressInfo.getComplete();
            //如果完成 隐藏按钮
            if (progress >= 100 && progressInfo.getStatus() == 2) {
                this.getView().setVisible(Boolean.FALSE, BTNCANCEL);
            }
            url = progressInfo.getUrl();
        } else {
            totalCount = this.getView().getFormShowParameter().getCustomParam(TOTALCOUNT) != null ? ((Integer) this.getView().getFormShowParameter().getCustomParam(TOTALCOUNT)).intValue() : 0;
            //取缓存
            SWCPageCache cache = new SWCPageCache(this.getView().getParentView());
            url = (String) cache.get(URL + downLoadTaskId, String.class);
        }
        ProgressBar progressBar = (ProgressBar) getView().getControl(PROGRESSBARAP);
        // On initialisation the percent is written straight to the bar, capped at 99 even when
        // progress is 100.
        if (flag) {
            if (progress >= 100) {
                progress = 100.00;
                progressBar.setPercent(99);
            } else {
                progressBar.setPercent((int) progress);
            }
        } else {
            // On a tick at 100 the event still reports 99 with the finished text, while the
            // percent label reads 100.
            if (progress >= 100) {
                progress = 100.00;
                progressEvent.setProgress(99);
                String text = ResManager.loadKDString("完成", "HSASCalTableExportProgressPlugin_0",
                        "swc-hsas-formplugin", new Object[0]);
                progressEvent.setText(text);
                // progressInfo cannot be null here, because progress reaches 100 only when the
                // cache entry exists; the dialog closes when the cached status is not 2 and a url
                // is already set.
                if (progressInfo.getStatus() != 2 && StringUtils.isNotBlank(url)) {
                    // 如果进度条已经100%
                    getView().close();
                }
            } else if (complete == 0) {
                String text = ResManager.loadKDString("正在开始，请稍候...", "HSASCalTableExportProgressPlugin_1",
                        "swc-hsas-formplugin", new Object[0]);
                progressEvent.setText(text);
                progressEvent.setProgress(0);
            } else {
                // 导出进度中
                setExportProgressStatus("2");
                progressEvent.setProgress((int) progress);
            }
        }

        // 获取注册的控件
        Label totalTitle = (Label) getControl(MARK_TOTAL);
        String msg = "";
        // 判断是否有自定义文字，若有则按照自定义文字设置，若没有使用默认的（都为多语言）
        String exportMsg = (String) this.getView().getFormShowParameter().getCustomParam("exportMsg");
        if (SWCStringUtils.isEmpty(exportMsg)) {
            msg = ResManager.loadKDString("共选中{0}条核算记录", "HSASCalTableExportProgressPlugin_2",
                    "swc-hsas-formplugin", new Object[]{totalCount});
        } else {
            // A caller-supplied message is used as a format pattern that receives the total as
            // text; for example, "Exporting %s rows" with a total of 250 gives "Exporting 250
            // rows".
            msg = String.format(Locale.ROOT, exportMsg, String.valueOf(totalCount));
        }
        totalTitle.setText(msg);
        Label completeTitle = (Label) getControl(COMPLETE);
        completeTitle.setText(String.valueOf(complete));
        Label progressTitle = (Label) getControl(PROGRESS);
        // The cast truncates, so 66.67 percent shows as 66%.
        progressTitle.setText(String.valueOf((int) progress) + "%");
    }

    /**
     * 停止进度条
     */
    private void stopProgressBar() {
        ProgressBar bar = (ProgressBar) this.getView().getControl(PROGRESSBARAP);
        bar.stop();
    }

    /**
     * 缓存导出进度状态，用于判断证明导出进度还在进行中
     *
     * @param status 导出进度状态
     */
    private void setExportProgressStatus(String status) {
        // The status lives in this dialog's own page cache, so only this dialog's handlers see it.
        this.getPageCache().put(getCurrentViewAppCacheKey(), status);
    }

    private String getCurrentViewAppCacheKey() {
        // When the hsas_caltableexportprog parameter is missing, string concatenation yields the
        // key EXPT_SUSPEND_null.
        return "EXPT_SUSPEND_" + this.getBillNumber();
    }

    private String getBillNumber() {
        return (String) this.getView().getFormShowParameter().getCustomParam("hsas_caltableexportprog");
    }

    /**
     * 根据返回Url下载文件
     *
     * @param url
     */
    private void downloadExecl(String url) {
        //直接下载
        if (StringUtils.isBlank(url)) {
            String downLoadTaskId = (String) this.getView().getFormShowParameter().getCustomParam("downLoadTaskId");
            CalTableExportProgressInfo progressInfo = getCalTableExportProgressInfo(downLoadTaskId);
            if (progressInfo != null) {
                url = progressInfo.getUrl();
            }
        }
        if (!StringUtils.isBlank(url)) {
            IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            // Queues a client-side download action for the file at the url.
            clientViewProxy.addAction("download", url);
        }
    }

    /**
     * 打开进度的浮球
     *
     * @param taskId
     */
    private void openProgressBall(String taskId) {
        // The background job runs as the current user, in the current language and under this
        // form's app, with the float ball task class as its body.
        JobInfo jobInfo = new JobInfo();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        jobInfo.setName(ResManager.loadKDString("导出 - 薪资核算列表", "HSASCalTableExportProgressPlugin_7",
                "swc-hsas-formplugin", new Object[0]));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setTaskClassname(ExportProgressFloatBallTask.class.getName());
        Map<String, Object> params = new HashMap<>(16);
        // The task class receives only the export's task id.
        params.put("downLoadTaskId", taskId);
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId(this.getView().getParentView().getPageId());
        jobFormInfo.setRootPageId(formShowParameter.getRootPageId());
        // All of this dialog's custom parameters are copied into the job form parameters,
        // including downLoadTaskId and the total.
        jobFormInfo.getParams().putAll(formShowParameter.getCustomParams());
        // 进度条随后台作业同步
        jobFormInfo.setCloseCallBack(new CloseCallBack("kd.swc.hsas.formplugin.web.cal.floatball.export.ExportProgressCloseCallBack", taskId));
        jobFormInfo.setClickClassName(ExportProgressFloatBallTaskClick.class.getName());
        // Dispatching returns the platform task id, which is then used to show the task record for
        // this page.
        String platformTaskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        String pageId = this.getView().getPageId();
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALTABLE_%s", taskId));
        // Stored so that the cancel click can later find the job and delete its task record.
        appCache.put(MessageFormat.format("prorationPlatformTaskInfo_{0}", taskId), jobFormInfo);
        TaskRecordHelper.showTask(this.getView(), jobFormInfo, platformTaskId, pageId);
    }

    private CalTableExportProgressInfo getCalTableExportProgressInfo(String downLoadTaskId) {
        // Region and key both embed the task id; for example, id T7 gives region SWC_CALTABLE_T7
        // and key progressInfo_T7.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALTABLE_%s", downLoadTaskId));
        String key = MessageFormat.format("progressInfo_{0}", downLoadTaskId);
        return appCache.get(key, CalTableExportProgressInfo.class);
    }

    /**
     * 获取计算进度
     *
     * @return
     */
    private Optional<Double> getProgress() {
        String downLoadTaskId = (String) this.getView().getFormShowParameter().getCustomParam("downLoadTaskId");
        CalTableExportProgressInfo progressInfo = getCalTableExportProgressInfo(downLoadTaskId);
        if (progressInfo != null) {
            // 1、从缓存里拿到进度信息
            int totalCount = progressInfo.getTotal();
            long complete = 0;
            double progress;
            // A total of 0 counts as 100 percent, so an empty export is treated as complete.
            if (totalCount == 0) {
                progress = 100;
            } else {
                // Progress is complete divided by total times 100; for example, 3 of 8 gives 37.5.
                progress = Double.parseDouble(String.valueOf(progressInfo.getComplete()))
                        / Double.parseDouble(String.valueOf(progressInfo.getTotal())) * 100;
            }
            return Optional.of(progress);
        }
        return Optional.empty();
    }

    private String getFloatingTaskId() {
        String downLoadTaskId = (String) this.getView().getFormShowParameter().getCustomParam("downLoadTaskId");
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALTABLE_%s", downLoadTaskId));
        // Returns whatever floating task id is stored in the export's cache region, or null when
        // none is stored.
        return appCache.get("floatingTaskId", String.class);
    }

    private void removeCache() {
        String downLoadTaskId = (String) this.getView().getFormShowParameter().getCustomParam("downLoadTaskId");
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALTABLE_%s", downLoadTaskId));
        // Clears every entry in the export's region, including the progress info, the job info and
        // the floating task id.
        appCache.clear();
    }

    /**
     * 根据浮球的任务ID关闭浮球
     */
    private boolean closeFloating() {
        String floatingTaskId = getFloatingTaskId();
        if (SWCStringUtils.isNotEmpty(floatingTaskId)) {
            // The floating task is always ended with the status ABORTED. The true result makes the
            // cancel click skip its own cache cleanup, since the whole region has just been
            // cleared.
            HRBackgroundTaskHelper.getInstance().confirmEndTask(floatingTaskId, "ABORTED");
            removeCache();
            return true;
        }
        return false;
    }
}
