/*
 * Handles clicks on the rollback task in the scheduler's task list. Once the task has ended, it
 * tells the user to check the result in the payroll task and deletes the intermediate task record.
 * Otherwise it opens the modal rollback progress form and hands it the job's parameters.
 */
package kd.swc.hsas.formplugin.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;
import kd.swc.hsbp.business.record.TaskRecordHelper;

/**
 * 回滚，点击事件
 *
 */
public class CancelCalTaskClick extends AbstractTaskClick {
    private static final String CAL_INFO = "calInfo_%s";

    @Override
    public void click(ClickEventArgs clickEventArgs) {
        TaskInfo taskInfo = this.queryTask();
        if (taskInfo.isTaskEnd()) {
            this.getMainView().showMessage(ResManager.loadKDString("任务已结束，请进入核算任务，查看计算回滚结果。", "CancelCalTaskClick_1", "swc-hsas-formplugin"));
            //调用Record service删除中间记录
            TaskRecordHelper.delTask(this.getTaskId(), this.getJobFormInfo(), null);
        } else {
            showProgressForm(this.getMainView());
        }
    }

    public void itemClick(ItemClickEventArgs itemClickEventArgs) {

    }

    @Override
    public boolean release() {
        // Release is always allowed, whatever state the task is in.
        return true;
    }

    private void showProgressForm(IFormView fromView) {
        // Returns early when a progress form is already open, so repeated clicks do not stack
        // modal forms.
        if (isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_cancelcalprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //获取任务参数并保存
        showParameter.setCustomParams(getJobFormInfo().getJobInfo().getParams());
        fromView.showForm(showParameter);
        this.getMainView().sendFormAction(fromView);
        // The page id is only known after showForm, so it is recorded last.
        setProgressPageId(showParameter.getPageId());
    }

}
