/*
 * Shows the progress of refreshing a payroll task's calculation person list by polling an
 * application cache entry keyed by the "calTaskId" custom parameter. On each progress-bar
 * callback, the cached progress info updates the bar, the number label and the elapsed-time label.
 * At 100 the dialog either shows a finish panel when nothing changed, or opens the refresh result
 * list in the parent view. The page cache flags "cancel" and "isFinish", set by the buttons and
 * the finish step, decide what beforeClosed does. A cancel releases the task lock and clears the
 * cache entry, while closing an unfinished dialog turns the refresh into a background task.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.EventObject;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Registers itself as the progress listener, so onProgress is where each poll of the shared cache
 * is handled.
 */
public class CalPersonRefreshPlugin extends SWCDataBaseEdit implements ProgresssListener {

    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    private static final String BTN_CLOSE = "btnclose";
    private static final String PROGRESS_AP = "progressap";
    /**
     * Finish panel and close button keys; they are shown only when a refresh ends with no added,
     * updated or deleted records.
     */
    private static final String FINISH_AP = "finishap";
    private static final String IMAGE_AP = "imageap";
    private static final String IMAGE_URL = "/images/pc/emotion/jszxt_168_96.png";

    private static final String PROGRESS_NUM_LABEL = "progressnumlabel";


    @Override
    public void initialize() {
        super.initialize();
        ProgressBar progress = this.getControl("progressbarap");
        // Without this registration onProgress is never called, and the labels would only reflect
        // the single read in start.
        progress.addProgressListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button button = this.getView().getControl("btncancel");
        button.addClickListener(this);
        this.addClickListeners(new String[]{"btncancel", "btnok"});
    }

    /**
     * 创建页面后事件；隐藏相关元数
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // These stay hidden until finishTask takes its no-change branch.
        this.getView().setVisible(Boolean.FALSE, new String[]{FINISH_AP, BTN_CLOSE});

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ProgressBar progressBar = this.getControl("progressbarap");
        ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        Long payrolltaskId = (Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
        // The key embeds the task id, e.g. calTaskId 123 reads
        // "cache_getrefreshlist_progress_123"; every method here rebuilds the same key, so
        // changing it in one place breaks the others.
        CalPersonRefreshProgressInfo progressInfo = appCache.get(String.format(Locale.ROOT, "cache_getrefreshlist_progress_%s", payrolltaskId), CalPersonRefreshProgressInfo.class);
        // With no entry yet, the controls keep their design-time defaults.
        if (progressInfo == null) {
            return;
        }
        Label progressNumLabel = this.getControl("progressnumlabel");
        progressNumLabel.setText("0");
        progressBar.setPercent(0);
        int progress = progressInfo.getProgress();

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // start runs after binding, so it overwrites the zeros set in beforeBindData with the
        // cached values.
        this.start();
    }

    /**
     * 监听按钮事件；点确定按钮关闭当前页面。点取消按钮，停止进度条并清除缓存中的进度
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control itemControl = (Control) evt.getSource();
        String itemKey = itemControl.getKey();
        // Closing here before the refresh has finished leaves both page flags empty, so
        // beforeClosed moves the work to the background instead of cancelling it.
        if (SWCStringUtils.equals(itemKey, "btnok")) {
            this.getView().close();
        } else if (SWCStringUtils.equals(itemKey, "btncancel")) {
                ProgressBar progressBar = this.getControl("progressbarap");
                progressBar.stop();
            Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
            // 存在后台任务时确认结束该任务
            String taskId = (String)this.getView().getFormShowParameter().getCustomParam("sch_taskid");
            if(SWCStringUtils.isNotEmpty(taskId)) {
                // Only forms opened from a background task carry "sch_taskid"; that task is marked
                // ended with status "COMPLETED".
                HRBackgroundTaskHelper.getInstance().confirmEndTask(taskId, "COMPLETED");
            }
            ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
            appCache.remove(String.format(Locale.ROOT, "cache_getrefreshlist_progress_%s", calTaskId));

        }
    }

    /**
     * 初始化进度条数字；
     * 设置进度条开始
     */
    private void start() {
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.start();
        ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        Long payrolltaskId = (Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
        CalPersonRefreshProgressInfo progressInfo = appCache.get(String.format(Locale.ROOT, "cache_getrefreshlist_progress_%s", payrolltaskId), CalPersonRefreshProgressInfo.class);
        Label progressNumLabel = this.getControl("progressnumlabel");
        if (progressInfo != null) {
            // The bar is only set below 100, so detecting completion is left to onProgress; the
            // label still shows the raw value either way.
            if (progressInfo.getProgress() != 100) {
                progressBar.setPercent(progressInfo.getProgress());
            }
            progressNumLabel.setText(String.valueOf(progressInfo.getProgress()));
            Label timeLabel = (Label) this.getControl("timelabel");
            // Elapsed time is derived from the cached start and end dates.
            CalPersonListHelper.setCostTime(progressInfo.getStartDate(), timeLabel, progressInfo.getEndDate(), Boolean.FALSE);
        }
    }

    /**
     * 进度条事件，完成后隐藏相关元数，并跳转前端查询，不完成时继续轮询
     * @param progressEvent
     */
    public void onProgress(ProgressEvent progressEvent) {
        ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        Long payrolltaskId = (Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
        CalPersonRefreshProgressInfo progressInfo = appCache.get(String.format(Locale.ROOT, "cache_getrefreshlist_progress_%s", payrolltaskId), CalPersonRefreshProgressInfo.class);
        // A missing entry leaves every control unchanged for this tick.
        if( progressInfo == null) {
            return;
        }
        Label timeLabel = (Label)this.getControl("timelabel");
        CalPersonListHelper.setCostTime(progressInfo.getStartDate(), timeLabel, progressInfo.getEndDate(), Boolean.FALSE);
        Label progressNumLabel = (Label)this.getControl("progressnumlabel");
        progressNumLabel.setText(String.valueOf(progressInfo.getProgress()));
        // Passing the cached value to the event is what advances the bar.
        progressEvent.setProgress(progressInfo.getProgress());
        // Only exactly 100 counts as done: for example, 99 updates only the labels, while 100 sets
        // isFinish so beforeClosed skips the background path, then finishTask runs.
        if (progressInfo.getProgress() == 100) {
            this.getView().getPageCache().put("isFinish", "true");
            finishTask(payrolltaskId, progressInfo);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String clkKey = ((Control)evt.getSource()).getKey();
        // Marking cancel before click runs means any later close of this dialog is treated as a
        // cancellation.
        if (SWCStringUtils.equals(clkKey, "btncancel")) {
            this.getView().getPageCache().put("cancel", "true");
        }
    }

    /**
     * 关闭progress组件，跳转查询界面，设置查询界面参数
     * @param payrolltaskId
     * @param progressInfo
     */
    private void finishTask(Long payrolltaskId, CalPersonRefreshProgressInfo progressInfo) {
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.stop();
        // Any non-null isFinish value stops beforeClosed from turning the dialog into a background
        // task.
        this.getView().getPageCache().put("isFinish", "1");
        int addTotal = progressInfo.getAddIds().size();
        int updateTotal = progressInfo.getUpdateIds().size();
        int delTotal = progressInfo.getDelIds().size();
        // Example: 0 added, 0 updated and 0 deleted sum to 0, so the finish panel is shown and
        // "cancel" is set; closing then clears the cache entry and releases the lock. With 2 added
        // and 1 updated, the result list opens instead.
        if (addTotal + updateTotal + delTotal == 0) {
            this.getView().getPageCache().put("cancel", "true");
            this.getView().setVisible(Boolean.TRUE, new String[]{FINISH_AP, BTN_CLOSE});
            this.getView().setVisible(Boolean.FALSE, new String[]{PROGRESS_AP, "btncancel", "btnok"});
        } else {
            String refreshType =  (String)this.getView().getFormShowParameter().getCustomParam("refreshType");
            // The result list receives the three id collections plus the task id, name and refresh
            // type from this dialog's own parameters.
            ListShowParameter show = ShowFormHelper.createShowListForm("hsas_calrefreshlist", true);
            show.setCustomParam("calTaskId", payrolltaskId);
            show.setCustomParam("addFileHisIds", progressInfo.getAddIds());
            show.setCustomParam("updateFileIds", progressInfo.getUpdateIds());
            show.setCustomParam("delFileIds", progressInfo.getDelIds());
            show.setCustomParam("refreshType", refreshType);
            show.setCustomParam("calTaskName", this.getView().getFormShowParameter().getCustomParam("calTaskName"));
            show.setHasRight(true);
            this.getView().getParentView().showForm(show);
            // The list is shown on the parent view during this dialog's request, so the parent's
            // pending action is sent to the client explicitly before closing.
            this.getView().sendFormAction(this.getView().getParentView());
            // This close reaches beforeClosed with isFinish set and no cancel flag, so neither
            // cleanup nor background handling runs.
            this.getView().close();

        }
    }

    /**
     * 关闭前：取消时清除缓存并释放任务，未完成时转入后台。
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Object isCancel = this.getView().getPageCache().get("cancel");
        Object isFinish = this.getView().getPageCache().get("isFinish");
        Long payrolltaskId = (Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
        CalPersonRefreshProgressInfo progressInfo = SWCAppCache.get("cachekey_hsas_calperson_refresh").get(String.format(Locale.ROOT, "cache_getrefreshlist_progress_%s", payrolltaskId), CalPersonRefreshProgressInfo.class);
        // A cancel flag takes precedence over a finish flag, which matters for the no-change
        // finish that sets both.
        if (isCancel != null) {
            Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
            // 定时任务时查询进度，取消执行不会删除缓存
            if(SWCObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("sch_taskid"))) {
                ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
                appCache.remove(String.format(Locale.ROOT, "cache_getrefreshlist_progress_%s", calTaskId));
            }
            // Releases the refresh operation's lock on the payroll task so another refresh can be
            // started for it.
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_REFRESH.getOperationKey());

        } else if (isFinish == null) {
            // 转入后台
            this.toBackground();
        }
    }

    /**
     * 通过HRBackgroundTaskHelper创建并显示后台任务。
     */
    private void toBackground() {
        // The job info arrives as a JSON string; its "taskName" entry names the background task.
        String str = (String)this.getView().getFormShowParameter().getCustomParam("sch_clientjobinfo");
        Map<String,Object> jobFormInfo = SerializationUtils.fromJsonString(str, Map.class);
        Long calTaskId = (Long)getView().getFormShowParameter().getCustomParam("calTaskId");
        CalPersonRefreshProgressInfo progressInfo = SWCAppCache.get("cachekey_hsas_calperson_refresh").get(String.format(Locale.ROOT, "cache_getrefreshlist_progress_%s", calTaskId), CalPersonRefreshProgressInfo.class);
        // The progress entry may not be in the cache yet; a missing entry is skipped here.
        // Clearing the flag changes only this fetched object; nothing here writes it back.
        if (progressInfo != null) {
            progressInfo.setShowInProgress(false);
        }

        // A dialog already opened from a background task does not create another one.
        if(SWCObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("sch_taskid"))){
            IFormView mainView = this.getView().getMainView();
            // With no main view, no background task is created and the dialog just closes.
            if (mainView != null) {
                HRBackgroundTaskHelper instance = HRBackgroundTaskHelper.getInstance();
                // The task is tied to the main view's page and the parent view's page, carries the
                // full job map, and is then shown to the user.
                String bgTaskId = instance.createBaskgroundTask("swc_hsas_getrefreshlist", (String)jobFormInfo.get("taskName"), true, mainView.getPageId(), this.getView().getParentView().getPageId(), jobFormInfo);
                instance.showBaskgroundTask(bgTaskId);
            }
        }
    }
}
