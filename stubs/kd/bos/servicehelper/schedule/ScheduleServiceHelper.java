// Stand-in for the host platform's class of this name: hands a job to the scheduler, which runs its task class at once.
package kd.bos.servicehelper.schedule;

import kd.bos.host.Tasks;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {
    /** Starts the job's task class on the scheduler; returns the task id. */
    public static String dispatch(JobInfo jobInfo) {
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            String taskId = Tasks.start(task, jobInfo.getParams());
            jobInfo.setTaskId(taskId);
            return taskId;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(jobInfo.getTaskClassname(), e);
        }
    }
}
