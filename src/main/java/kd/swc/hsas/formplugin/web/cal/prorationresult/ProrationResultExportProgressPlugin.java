/*
 * Drives a modal progress dialog for a proration-result export that runs elsewhere and reports
 * through an app cache keyed "prorationresult_export_" plus the downLoadTaskId parameter. The
 * progress bar's timer calls onProgress, which reads the cache values issuccess, url and complete.
 * On failure it closes the dialog; once URLs exist it triggers the downloads and closes; otherwise
 * it updates the bar and labels from complete against the totalCount parameter. The cancel button
 * and the poll share a suspend flag in the page cache. Every close made by the plugin first sets
 * isOpeanBgTask to false, so beforeClosed skips reopening the export as a background task.
 */
package kd.swc.hsas.formplugin.web.cal.prorationresult;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class ProrationResultExportProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String MARK_TOTAL = "total";

    private static final String COMPLETE = "complete";

    private static final String PROGRESS = "progress";

    private static final String PROGRESSBARAP = "progressbarap";

    private static final String BTNCANCEL = "btncancel";

    @Override
    public void initialize() {
        super.initialize();
        // 启动进度条
        ProgressBar progressBar = this.getView().getControl(PROGRESSBARAP);
        // The bar is started as soon as the form opens, and each of its ticks reaches onProgress
        // once registerListener has attached this plugin as listener.
        progressBar.start();
        // 下载任务是否暂停，默认未暂停，未暂停 2 ，暂停 1
        setExportProgressStatus("2");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 设置进度条的共xx条核算记录
        Label totalTitle = (Label) getControl(MARK_TOTAL);
        // This is an unboxing cast, so a missing totalCount parameter throws NullPointerException.
        int totalCount = (Integer) this.getView().getFormShowParameter().getCustomParam("totalCount");
        String msg = ResManager.loadKDString("共选中{0}条核算记录", "ProrationResultExportProgressPlugin_0", "swc-hsas-formplugin",
            new Object[] { totalCount });
        totalTitle.setText(msg);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 监听进度条
        ProgressBar progressBar = this.getView().getControl(PROGRESSBARAP);
        progressBar.addProgressListener(this);
        // 暂停按钮
        addClickListeners(BTNCANCEL);
    }

    /**
     * 关闭页面时，若未终止则弹出后台任务
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        SWCPageCache page = new SWCPageCache(this.getView());
        Boolean isOpeanBgTask = (Boolean) page.get("isOpeanBgTask", Boolean.class);
        // Only an explicit false returns early. A null flag, as when the user closes the dialog
        // without cancelling, falls through and hands the export to the background-task view.
        if (isOpeanBgTask != null && !isOpeanBgTask) {
            return;
        }
        // 弹出后台任务
        String bgTaskId = (String) this.getView().getFormShowParameter().getCustomParam("bgTaskId");
        // Without a bgTaskId parameter the id is looked up in the same export cache that
        // showProgress reads; if neither yields an id, nothing is shown.
        if (SWCStringUtils.isEmpty(bgTaskId)) {
            String exportTaskId = (String) this.getView().getFormShowParameter().getCustomParam("downLoadTaskId");
            ISWCAppCache cache = SWCAppCache.get(String.format(Locale.ROOT, "prorationresult_export_%s", exportTaskId));
            bgTaskId = cache.get("bgTaskId", String.class);
        }
        if (SWCStringUtils.isNotEmpty(bgTaskId)) {
            HRBackgroundTaskHelper.getInstance().showBaskgroundTask(bgTaskId);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(BTNCANCEL, source.getKey())) {
            // Writes 1 into the shared suspend flag and stops the bar, then marks the page so
            // beforeClosed does not reopen the background task when close() runs.
            setExportProgressStatus("1");
            stopProgressBar();
            // 取消导出
            SWCPageCache page = new SWCPageCache(this.getView());
            page.put("isOpeanBgTask", Boolean.FALSE);
            this.getView().close();
            String message = ResManager.loadKDString("导出数据已被终止。", "HSASCalTableExportProgressPlugin_3",
                "swc-hsas-formplugin");
            this.getView().getParentView().showSuccessNotification(message);
            // Sends the notification queued on the parent view to the client, because the current
            // request is being handled by this view.
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * 进度条监听事件
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Reacts to the 1 written by the cancel click; isOpeanBgTask is set to false before
        // closing so beforeClosed returns early.
        if (StringUtils.equals(getPageCache().get(getCurrentViewAppCacheKey()), "1")) {
            stopProgressBar();
            SWCPageCache page = new SWCPageCache(this.getView());
            page.put("isOpeanBgTask", Boolean.FALSE);
            this.getView().close();
        }
        // 显示进度条进度
        this.showProgress(progressEvent);
    }

    /**
     * 显示进度条进度
     */
    private void showProgress(ProgressEvent progressEvent) {
        String downLoadTaskId = (String) this.getView().getFormShowParameter().getCustomParam("downLoadTaskId");
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "prorationresult_export_%s", downLoadTaskId));
        int totalCount = (Integer) this.getView().getFormShowParameter().getCustomParam("totalCount");
        List<String> urlList = (List<String>) appCache.get("url", List.class);
        Boolean isSuccess = appCache.get("issuccess", Boolean.class);

        // Only an explicit false from the exporter counts as failure; a null means no result yet,
        // and polling continues.
        if (isSuccess != null && !isSuccess) {
            stopProgressBar();
            SWCPageCache page = new SWCPageCache(this.getView());
            page.put("isOpeanBgTask", Boolean.FALSE);
            this.getView().close();
            String message = ResManager.loadKDString("导出失败，请联系管理员查看具体失败详情。", "ProrationResultExportProgressPlugin_1",
                "swc-hsas-formplugin");
            this.getView().getParentView().showErrorNotification(message);
            this.getView().sendFormAction(this.getView().getParentView());
            return;
        }
        // Any stored URL means the files are ready: each one is sent to the client as a download
        // action, and then the dialog closes without the background-task prompt.
        if (!SWCListUtils.isEmpty(urlList)) {
            progressEvent.setProgress(100);
            for (String url : urlList) {
                downloadExecl(url);
            }
            SWCPageCache page = new SWCPageCache(this.getView());
            page.put("isOpeanBgTask", Boolean.FALSE);
            this.getView().close();
            return;
        }
        Integer complete = appCache.get(COMPLETE, Integer.class);
        // With no complete count yet, the bar and labels stay unchanged for this tick.
        if (complete == null) {
            return;
        }
        double progress = 0;
        // Equality is checked first so a finished job shows exactly 100; otherwise the share is
        // scaled, e.g. 30 of 120 gives 25.0. A totalCount of 0 with a non-zero complete gives
        // Infinity, which the next check clamps to 100.
        if (complete.equals(totalCount)) {
            progress = 100;
        } else {
            progress = Double.parseDouble(complete.toString()) / Double.parseDouble(String.valueOf(totalCount)) * 100;
        }

        // At 100 with no URLs, the bar is held at 99 while the download callback is awaited, but
        // the percent label still shows 100.
        if (progress >= 100) {
            progress = 100;
            String text = ResManager.loadKDString("完成", "HSASCalTableExportProgressPlugin_0", "swc-hsas-formplugin");
            progressEvent.setText(text);
            if (!SWCListUtils.isEmpty(urlList)) {
                progressEvent.setProgress(100);
                for (String url : urlList) {
                    // 下载文件
                    downloadExecl(url);
                }
                SWCPageCache page = new SWCPageCache(this.getView());
                page.put("isOpeanBgTask", Boolean.FALSE);
                this.getView().close();
                return;
            } else {
                // 处理完毕后进度条仍在等待执行下载的回调，这时进度条如果不向前移动感觉像是卡住了
                progressEvent.setProgress(99);
            }
        } else {
            // 未取消
            this.setExportProgressStatus("2");
            // The cast truncates, e.g. 33.33 becomes 33, both here and in the percent label.
            progressEvent.setProgress((int) progress);
        }

        // 渲染进度
        Label completeTitle = (Label) getControl(COMPLETE);
        completeTitle.setText(String.valueOf(complete));

        Label progressTitle = (Label) getControl(PROGRESS);
        progressTitle.setText((int) progress + "%");
    }

    private void stopProgressBar() {
        ProgressBar bar = (ProgressBar) this.getView().getControl(PROGRESSBARAP);
        bar.stop();
    }

    /**
     * 下载任务暂停状态
     */
    private void setExportProgressStatus(String status) {
        // Stored under a fixed page-cache key, which onProgress compares with 1 on every tick.
        this.getPageCache().put(this.getCurrentViewAppCacheKey(), status);
    }

    private String getCurrentViewAppCacheKey() {
        return "EXPT_SUSPEND_STATUS";
    }

    /**
     * 调用前端的下载文件
     */
    private void downloadExecl(String url) {
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // Queues a client-side download action for the URL, which reaches the browser with this
        // request's response.
        clientViewProxy.addAction("download", url);
    }
}
