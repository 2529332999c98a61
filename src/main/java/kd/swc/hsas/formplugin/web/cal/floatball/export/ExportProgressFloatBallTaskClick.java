/*
 * Floating-ball handler for the export task: a click opens the hsas_caltableexportprog progress
 * dialog, and release reports whether the scheduled task has ended. Before opening, it aligns the
 * job parameters and the cached progress entry with the task state. An ended task gets complete
 * set to totalCount, progress 100 and status 2; otherwise the cached complete and progress, or
 * zero, are used with status 1. Writing status 2 into the cache is what lets
 * ExportProgressFloatBallTask stop polling.
 */
package kd.swc.hsas.formplugin.web.cal.floatball.export;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class ExportProgressFloatBallTaskClick extends AbstractTaskClick {

    // 过程总体进度
    private static final String PROGRESS = "progress";
    // 当前已完成的进度
    private static final String COMPLETE = "complete";
    // 状态
    private static final String STATUS = "status";

    /**
     * 点击悬浮球时打开进度窗口
     *
     * @param clickEventArgs 点击事件参数
     */
    @Override
    public void click(ClickEventArgs clickEventArgs) {
        this.showProgressForm();
    }

    /**
     * 任务结束时返回true
     */
    @Override
    public boolean release() {
        // Queries the scheduled task on each call and returns its end flag.
        TaskInfo taskInfo = this.queryTask();
        return taskInfo.isTaskEnd();
    }

    /**
     * 显示进度悬浮窗
     */
    private void showProgressForm() {
        // 如果已经存在业务进度悬浮窗，就不允许打开表单
        if (this.isExistProgressForm()) {
            // An already open progress dialog is left as is rather than opening a second one.
            return;
        }

        // 实例化动态表单
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_caltableexportprog");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // 查询任务信息
        TaskInfo taskInfo = this.queryTask();

        // 查询任务参数
        Map<String, Object> params = this.getJobFormInfo().getParams();
        // 获取下载任务id
        String downLoadTaskId = (String)params.get("downLoadTaskId");

        // 获取导出任务缓存
        ISWCAppCache iSWCAppCache =
            SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALTABLE_%s", downLoadTaskId));

        // 缓存编号:progressInfo_{downLoadTaskId}
        String progressInfoKey = MessageFormat.format("progressInfo_{0}", downLoadTaskId);

        // Null when the export has not yet written progress; both branches below handle that case.
        CalTableExportProgressInfo progressInfo =
            iSWCAppCache.get(progressInfoKey, CalTableExportProgressInfo.class);

        // 任务已执行完，主动赋值"进度"
        if (taskInfo.isTaskEnd()) {
            params.put(COMPLETE, params.get("totalCount"));
            params.put(PROGRESS, 100.00);
            params.put(STATUS, 2);
            // An ended task with no cache entry gets a new one so that status 2 can still be
            // stored.
            if (progressInfo == null) {
                progressInfo = new CalTableExportProgressInfo();
            }
            progressInfo.setStatus(2);
        } else {
            // 任务未开始或正在进行
            params.put(COMPLETE, progressInfo == null ? 0 : progressInfo.getComplete());
            // Without a cached entry the dialog starts at 0 complete and 0.0 percent, and nothing
            // is written to the cache.
            params.put(PROGRESS, progressInfo == null ? 0.0d : progressInfo.getProgress());
            params.put(STATUS, 1);
            if (progressInfo != null) {
                progressInfo.setStatus(1);
            }
        }

        // 保存回缓存
        if (progressInfo != null) {
            iSWCAppCache.put(progressInfoKey, progressInfo);
        }

        // 将自定义参数传递给对应的动态card表单
        showParameter.setCustomParams(this.getJobFormInfo().getParams());
        // 关联任务调度的参数
        showParameter.setCustomParam("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        // Besides the job parameters, the dialog receives the scheduler app id, the task id and a
        // flag marking it as opened from the ball.
        showParameter.setCustomParam("sch_taskid", this.getTaskId());
        // 标记是通过悬浮球打开的导出任务对话框
        showParameter.setCustomParam("openByProgressBall", "1");

        IFormView view = this.getMainView();
        // Shown from the main view; the dialog's page id is recorded afterwards so that progress
        // feedback is directed to this dialog.
        view.showForm(showParameter);
        view.sendFormAction(this.getMainView());
        // 设置进度页面ID，用于进度反馈
        this.setProgressPageId(showParameter.getPageId());
    }
}
