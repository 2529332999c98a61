/*
 * Shows a progress bar for a person-deletion task and polls a shared application cache entry,
 * keyed by the task id, for the total and finished counts. afterBindData starts the bar and fills
 * the label, and each onProgress tick recomputes the percentage and updates the label. At 100
 * percent it shows the deletion result on the parent view, refreshes the grandparent list view,
 * and closes. beforeClosed cancels every close unless the page cache flag "couldClose" is "1".
 * That flag is set only when the cache entry is gone or progress reaches 100.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.progress.CalPersonOPProgressInfo;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 删除人员进度界面
 **/
public class DelPersonProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log logger = LogFactory.getLog(DelPersonProgressPlugin.class);

    private static final String PROGRESSBARAP = "progressbarap";
    private static final String KEY_LBLPROGRESS = "lblprogress";

    @Override
    public void initialize() {
        // 绑定事件
        ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        // Registering here makes the bar call onProgress on each tick once afterBindData has
        // started it.
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        progressBar.start();
        // The taskId custom parameter must be a Long; it forms the cache key shared with whatever
        // writes the deletion progress.
        Long taskId = ((Long) this.getView().getFormShowParameter().getCustomParam("taskId"));
        ISWCAppCache appCache = SWCAppCache.get("hsas");
        CalPersonOPProgressInfo progressInfo = ((CalPersonOPProgressInfo) appCache
                .get(String.format(Locale.ROOT, "CAL_PERSON_DEL_CACHE_KEY_%s", taskId), CalPersonOPProgressInfo.class));
        // With no cache entry yet, the label keeps its designed text until the first tick.
        if (progressInfo != null) {
            setInfoText(progressInfo.getTotal(), 0);
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Long taskId = ((Long) this.getView().getFormShowParameter().getCustomParam("taskId"));
        ISWCAppCache appCache = SWCAppCache.get("hsas");
        CalPersonOPProgressInfo progressInfo = ((CalPersonOPProgressInfo) appCache
                .get(String.format(Locale.ROOT, "CAL_PERSON_DEL_CACHE_KEY_%s", taskId), CalPersonOPProgressInfo.class));
        // A missing entry is treated as finished or expired; the close flag is set before closing
        // so beforeClosed lets the close go through.
        if (progressInfo == null) {
            this.getPageCache().put("couldClose", "1");
            this.getView().close();
            return;
        }
        int progress = 0;
        int total = progressInfo.getTotal();
        int finishCount = progressInfo.getFinish();
        if (total > 0) {
            // Scale 2 with rounding mode 1 (down) truncates, so 4999 finished of 5000 gives 0.99 ×
            // 100 = 99 and the bar does not report completion early; a total of 0 leaves progress
            // at 0.
            progress = new BigDecimal(String.valueOf(finishCount)).divide(new BigDecimal(String.valueOf(total)), 2, 1)
                    .multiply(new BigDecimal("100")).intValue();
        }

        progressEvent.setProgress(progress);
        setInfoText(total, finishCount);

        // 全部完成后允许关闭并刷新父页面
        if (progress == 100) {
            // Set before close() so beforeClosed does not cancel it.
            this.getPageCache().put("couldClose", "1");
            IFormView parentView = this.getView().getParentView();
            // 显示删除结果
            CalPersonListHelper.showDelResult(total, progressInfo.getFailList(), parentView);

            if (parentView != null) {
                // Pushes the pending actions of the parent view, such as the result message, to
                // the client.
                this.getView().sendFormAction(parentView);
                IFormView parentPage = parentView.getParentView();
                // Only a list-view grandparent is refreshed, so the deleted persons disappear from
                // that list.
                if (parentPage instanceof IListView) {
                    ((IListView) parentPage).refresh();
                    getView().sendFormAction(parentPage);
                }
            }
            this.getView().close();
        }
    }

    /**
     * finishCount fills {0} and total fills {1} in the localized text.
     */
    private void setInfoText(int total, int finishCount) {
        Label lblprogress = this.getControl(KEY_LBLPROGRESS);
        lblprogress.setText(
                ResManager.loadKDString("正在进行分批处理，每批5000人，已完成{0}，总数{1}人。", "DelPersonProgressPlugin_0", "swc-hsas-formplugin",
                        finishCount, total));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String couldClose = this.getView().getPageCache().get("couldClose");
        if (!SWCStringUtils.equals("1", couldClose)) {
            // Blocks user-initiated closing while deletion is still running.
            e.setCancel(true);
        }
    }
}
