/*
 * Opens the business-data progress form as a modal when a background task is clicked, marking
 * whether the task has ended or is still running. If a progress form already exists, its page id
 * is reused so the same page is shown again, and the page id is then saved.
 */
package kd.swc.hsas.formplugin.web.cal.genbizdata;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

public class GenBizDataFloatingPlugin extends AbstractBizTaskClick {

    @Override
    protected void excuteOnEndTask(IFormView parentView) {
        super.excuteOnEndTask(parentView);
        this.showProgressForm(parentView, true);
    }

    @Override
    protected void excuteOnRunningTask(IFormView parentView) {
        super.excuteOnRunningTask(parentView);
        this.showProgressForm(parentView, false);
    }
    
    /**
     * 显示进度表单
     * @param view
     * @param isTaskEnd  true-任务已结束，false-任务运行中
     */
    private void showProgressForm(IFormView view, boolean isTaskEnd) {
        String progressFormId = "hsas_bizdataprogress";
        FormShowParameter showParameter = new FormShowParameter();
        // Reusing the stored page id reopens the existing progress page rather than creating a new
        // one.
        if (isExistProgressForm()) {
            String progressPageId = HRBackgroundTaskHelper.getInstance().getProgressPageId(getMainView(), getTaskId());
            showParameter.setPageId(progressPageId);
        }
        showParameter.setFormId(progressFormId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The job's parameters are copied first, and the isTaskEnd flag is then added on top of
        // them.
        showParameter.setCustomParams(getJobFormInfo().getParams());
        if (isTaskEnd) {
            showParameter.setCustomParam("isTaskEnd", "true");
        }else {
            showParameter.setCustomParam("isTaskEnd", "false");
        }
        view.showForm(showParameter);
        getMainView().sendFormAction(view);
        // Saves the page id so the next click finds and reuses this page.
        setProgressPageId(showParameter.getPageId());
    }

}
