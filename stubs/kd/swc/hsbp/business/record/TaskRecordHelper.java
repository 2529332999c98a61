// Stand-in for the host platform's class of this name: the task centre's records of background tasks.
package kd.swc.hsbp.business.record;

import kd.bos.host.Host;
import kd.bos.host.Tasks;
import kd.bos.schedule.form.JobFormInfo;

public class TaskRecordHelper {
    public static void delTask(String taskId, JobFormInfo jobFormInfo, Object extra) {
        if (Tasks.removeRecord(taskId)) {
            Host.print("task", taskId + " record removed");
        }
    }

    /** Shows the job's progress ball in the task centre. */
    public static void showTask(kd.bos.form.IFormView view, JobFormInfo jobFormInfo, String taskId, String pageId) {
        Host.print("task", taskId + " shown in the task centre: " + jobFormInfo.getJobInfo().getName());
    }
}
