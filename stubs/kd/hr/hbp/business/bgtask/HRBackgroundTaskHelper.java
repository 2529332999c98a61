// Stand-in for the host platform's class of this name: reports a task's progress to the task centre.
package kd.hr.hbp.business.bgtask;

import java.util.Map;

import kd.bos.host.Tasks;

public class HRBackgroundTaskHelper {
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public void feedbackProgress(String taskId, int progress, String desc, Map<String, Object> customData) {
        Tasks.feedbackProgress(taskId, progress, desc, customData);
    }

    private final Map<String, String> progressPages = new java.util.concurrent.ConcurrentHashMap<>();

    public String getProgressPageId(kd.bos.form.IFormView view, String taskId) {
        return progressPages.get(taskId);
    }

    public void removeProgressPageId(kd.bos.form.IFormView view, String taskId) {
        progressPages.remove(taskId);
    }

    /** Turns the task's progress form into the progress ball of the task centre. */
    public void showBaskgroundTask(String taskId) {
        kd.bos.host.Host.print("task", taskId + " shown as a progress ball");
    }

    /** Marks the task ended (COMPLETED or ABORTED) in the task centre. */
    public void confirmEndTask(String taskId, String status) {
        kd.bos.host.Host.print("task", taskId + " ended " + status);
    }

    private final Map<String, kd.bos.schedule.form.JobFormInfo> jobs = new java.util.concurrent.ConcurrentHashMap<>();

    /** The job of a task, with the parameters it was started with (known once its ball was clicked). */
    public kd.bos.schedule.form.JobFormInfo getJobFormInfoByTaskId(String taskId) {
        return jobs.get(taskId);
    }

    public void putJobFormInfo(String taskId, kd.bos.schedule.form.JobFormInfo jobFormInfo) {
        jobs.put(taskId, jobFormInfo);
    }
}
