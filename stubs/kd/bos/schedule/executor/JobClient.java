// Stand-in for the host platform's class of this name: hands a job to the scheduler, which runs
// its task class at once as a background task.
package kd.bos.schedule.executor;

import kd.bos.host.Host;
import kd.bos.host.Tasks;
import kd.bos.schedule.api.JobInfo;

public class JobClient {
    public static String dispatch(JobInfo jobInfo) {
        Host.print("job", "dispatched " + jobInfo.getId() + " (" + jobInfo.getJobType() + ")");
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).newInstance();
            return Tasks.start(task, jobInfo.getParams());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
