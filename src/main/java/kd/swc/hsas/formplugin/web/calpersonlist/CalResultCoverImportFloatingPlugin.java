/*
 * Reacts to the state of a background import-cover task by opening the result form as a modal
 * page. The form gets the job's parameters plus an isTaskEnd flag, which is true once the task has
 * finished and false while it is still running.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

/**
 * 重写 bos 动态表单插件 AbstractBizTaskClick 的两个方法
 */
public class CalResultCoverImportFloatingPlugin extends AbstractBizTaskClick {

    /**
     * 任务成功结束之后的后续处理动作
     * 将参数设置为 true
     *
     * @param parentView 上级View
     */
    @Override
    protected void excuteOnEndTask(IFormView parentView) {
        super.excuteOnEndTask(parentView);
        showProgressForm(parentView, true);
    }

    /**
     * 后台任务执行中的后续处理动作
     * 将参数设置为 false
     *
     * @param parentView 上级View
     */
    @Override
    protected void excuteOnRunningTask(IFormView parentView) {
        super.excuteOnRunningTask(parentView);
        showProgressForm(parentView, false);
    }

    /**
     * 打开后台进度页面的方法
     *
     * @param view    view
     * @param isTaskEnd 是否是结束
     */
    private void showProgressForm(IFormView view, boolean isTaskEnd) {
        FormShowParameter showParameter = new FormShowParameter();
        // When a progress page already exists, its page id is reused, so the form opens in that
        // page and not in a new one.
        if (isExistProgressForm()) {
            String progressPageId = HRBackgroundTaskHelper.getInstance().getProgressPageId(getMainView(), getTaskId());
            showParameter.setPageId(progressPageId);
        }

        showParameter.setFormId("hsas_resultcoverimportret");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(getJobFormInfo().getParams());
        // 标记任务是否已结束
        if (isTaskEnd) {
            showParameter.setCustomParam("isTaskEnd", "true");
        } else {
            showParameter.setCustomParam("isTaskEnd", "false");
        }
        view.showForm(showParameter);
        // The view's actions are sent through the main view, and the new page id is then saved as
        // the progress page id.
        getMainView().sendFormAction(view);
        setProgressPageId(showParameter.getPageId());
    }
}
