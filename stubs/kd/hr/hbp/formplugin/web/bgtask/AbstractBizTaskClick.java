// Stand-in for the host platform's class of this name: the progress-ball click of a business task: running or ended, it hands over to the subclass; the task's custom data are its job parameters.
package kd.hr.hbp.formplugin.web.bgtask;

import java.util.Map;
import kd.bos.form.IFormView;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractBizTaskClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs e) {
        if (queryTask().isTaskEnd()) {
            excuteOnEndTask(getMainView());
        } else {
            excuteOnRunningTask(getMainView());
        }
    }

    protected void excuteOnRunningTask(IFormView parentView) {
    }

    protected void excuteOnEndTask(IFormView parentView) {
    }

    @Override
    public JobFormInfo getJobFormInfo() {
        JobFormInfo info = super.getJobFormInfo();
        Map<String, Object> data = queryTask().getData();
        if (data != null) {
            data.forEach(info.getParams()::putIfAbsent);
        }
        return info;
    }

    @Override
    public boolean isExistProgressForm() {
        String pageId = HRBackgroundTaskHelper.getInstance().getProgressPageId(getMainView(), getTaskId());
        return pageId != null && kd.bos.host.Forms.find(pageId) != null;
    }

    @Override
    public void setProgressPageId(String progressPageId) {
        super.setProgressPageId(progressPageId);
        HRBackgroundTaskHelper.getInstance().setProgressPageId(getTaskId(), progressPageId);
    }
}
