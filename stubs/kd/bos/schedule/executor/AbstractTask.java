// Stand-in for the host platform's class of this name: a background task that the scheduler
// (kd.bos.host.Tasks) runs on a thread; its progress and custom data go to the task centre.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.host.Tasks;

public abstract class AbstractTask {
    protected String taskId;
    private volatile boolean stop;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        Tasks.feedbackProgress(taskId, progress, desc, customData);
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        Tasks.feedbackCustomdata(taskId, customData);
    }

    public void stop() {
        stop = true;
    }

    public boolean isStop() {
        return stop;
    }
}
