// Stand-in for the host platform's class of this name: the task-centre handler of a background
// task's progress ball. The host runner hands it the task id, the job and the main view.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.host.Forms;
import kd.bos.host.Tasks;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

public abstract class AbstractTaskClick {
    private String taskId;
    private JobFormInfo jobFormInfo;
    private IFormView mainView;
    private String progressPageId;

    public void initialize(String taskId, JobFormInfo jobFormInfo, IFormView mainView) {
        this.taskId = taskId;
        this.jobFormInfo = jobFormInfo;
        this.mainView = mainView;
    }

    public void click(ClickEventArgs e) {
    }

    public void itemClick(ItemClickEventArgs e) {
    }

    public boolean release() {
        return true;
    }

    public String getTaskId() {
        return taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }

    /** The view that started the job, when it is still open. */
    public IFormView getParentView() {
        return jobFormInfo.getParentPageId() == null ? null : Forms.find(jobFormInfo.getParentPageId());
    }

    public TaskInfo queryTask() {
        TaskInfo info = Tasks.info(taskId);
        if (info == null) {
            info = new TaskInfo(taskId);
            info.setStatus(TaskInfo.COMPLETED);
        }
        return info;
    }

    /** Whether the progress form this handler opened is still open. */
    public boolean isExistProgressForm() {
        return progressPageId != null && Forms.find(progressPageId) != null;
    }

    public String getProgressPageId() {
        return progressPageId;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }
}
