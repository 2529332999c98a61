// Stand-in for the host platform's class of this name: the HR base of progress-ball handlers; the
// progress page it opens is remembered by the task helper, so a later click finds it again.
package kd.hr.hbp.formplugin.web.bgtask;

import kd.bos.schedule.form.AbstractTaskClick;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;

public abstract class AbstractBizTaskClick extends AbstractTaskClick {
    @Override
    public void setProgressPageId(String progressPageId) {
        super.setProgressPageId(progressPageId);
        HRBackgroundTaskHelper.getInstance().setProgressPageId(getTaskId(), progressPageId);
    }
}
