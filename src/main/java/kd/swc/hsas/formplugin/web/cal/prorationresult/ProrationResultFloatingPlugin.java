/*
 * Opens the hsas_prorationexport progress form as a modal dialog from the shared background-task
 * floating window, both while the task runs and when it ends. Each call passes the job's stored
 * parameters plus an isTaskEnd string of "true" or "false". It reuses the page id of an already
 * open progress form when one exists, and records the resulting page id with the base class.
 */
package kd.swc.hsas.formplugin.web.cal.prorationresult;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

/**
 * @Description 任务悬浮窗插件 <br>
 * 关于公共的悬浮窗主要提供2个时机点<br>
 * 1. 任务运行中<br>
 * 2. 任务完成时<br>
 * 这里分别在2个时机点打开进度条页面
 */
public class ProrationResultFloatingPlugin extends AbstractBizTaskClick {

    @Override
    protected void excuteOnEndTask(IFormView parentView) {
        super.excuteOnEndTask(parentView);
        showProgressForm(parentView, true);
    }

    @Override
    protected void excuteOnRunningTask(IFormView parentView) {
        super.excuteOnRunningTask(parentView);
        showProgressForm(parentView, false);
    }

    /** 显示进度条 */
    private void showProgressForm(IFormView view, boolean isTaskEnd) {
        FormShowParameter showParameter = new FormShowParameter();
        if (isExistProgressForm()) {
            // 复用已打开的进度条页面
            String progressPageId = HRBackgroundTaskHelper.getInstance().getProgressPageId(getMainView(), getTaskId());
            showParameter.setPageId(progressPageId);
        }
        showParameter.setFormId("hsas_prorationexport");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(getJobFormInfo().getParams());
        if (isTaskEnd) {
            showParameter.setCustomParam("isTaskEnd", "true");
        } else {
            showParameter.setCustomParam("isTaskEnd", "false");
        }
        view.showForm(showParameter);
        // Sends the actions queued on view to the client through the main view, which is the one
        // handling the request.
        getMainView().sendFormAction(view);

        setProgressPageId(showParameter.getPageId());
    }
}
