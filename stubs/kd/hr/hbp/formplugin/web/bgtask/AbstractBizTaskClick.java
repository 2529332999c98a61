// Stand-in for the host platform's class of this name: a progress-ball click that hands a running or
// an ended task to its hook, with the view that started the job (else the main view).
package kd.hr.hbp.formplugin.web.bgtask;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractBizTaskClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs e) {
        kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper.getInstance().putJobFormInfo(getTaskId(), getJobFormInfo());
        IFormView parentView = getParentView() == null ? getMainView() : getParentView();
        if (TaskInfo.COMPLETED.equals(queryTask().getStatus())) {
            excuteOnEndTask(parentView);
        } else {
            excuteOnRunningTask(parentView);
        }
    }

    protected void excuteOnEndTask(IFormView parentView) {
    }

    protected void excuteOnRunningTask(IFormView parentView) {
    }
}
