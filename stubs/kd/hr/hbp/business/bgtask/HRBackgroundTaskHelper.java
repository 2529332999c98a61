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

    private final Map<String, String> progressPageIds = new java.util.concurrent.ConcurrentHashMap<>();

    /** Creates a floating task in the task centre, fed by the caller; returns its id. */
    public String createBaskgroundTask(String taskNumber, String taskName, boolean isFloating, String pageId,
        Map<String, Object> customData) {
        return Tasks.create(taskName, customData == null ? null : new java.util.HashMap<>(customData));
    }

    public void feedbackStatus(String taskId, String status, String desc, Map<String, Object> customData) {
        Tasks.feedbackStatus(taskId, status, desc, customData);
    }

    public void setProgressPageId(String taskId, String pageId) {
        progressPageIds.put(taskId, pageId);
    }

    public String getProgressPageId(kd.bos.form.IFormView mainView, String taskId) {
        return progressPageIds.get(taskId);
    }

    private final Map<String, kd.bos.schedule.form.JobFormInfo> jobs = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Starts the background task registered under a number: the metadata file of that number
     * names its class ("taskClass"). Returns the task id.
     */
    public String createBaskgroundTask(String taskNumber, String caption, boolean showProgress, String mainPageId, String parentPageId,
        Map<String, Object> params) {
        com.alibaba.fastjson.JSONObject meta = kd.bos.host.Metadata.form(taskNumber);
        if (meta == null || meta.getString("taskClass") == null) {
            // no task class registered under the number: a floating task the caller feeds itself
            return createBaskgroundTask(taskNumber, caption, showProgress, mainPageId, params);
        }
        kd.bos.schedule.api.JobInfo jobInfo = new kd.bos.schedule.api.JobInfo();
        jobInfo.setTaskClassname(meta.getString("taskClass"));
        jobInfo.setParams(params);
        try {
            kd.bos.schedule.executor.AbstractTask task = (kd.bos.schedule.executor.AbstractTask) Class.forName(meta.getString("taskClass"))
                .getDeclaredConstructor().newInstance();
            String taskId = Tasks.start(task, params);
            jobInfo.setTaskId(taskId);
            kd.bos.schedule.form.JobFormInfo jobFormInfo = new kd.bos.schedule.form.JobFormInfo(jobInfo);
            jobFormInfo.setCaption(caption);
            jobFormInfo.setParentPageId(parentPageId);
            jobFormInfo.setRootPageId(mainPageId);
            jobs.put(taskId, jobFormInfo);
            return taskId;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(meta.getString("taskClass"), e);
        }
    }

    public void showBaskgroundTask(String taskId) {
        kd.bos.host.Host.print("task", taskId + " shown in the task centre");
    }

    public kd.bos.schedule.form.JobFormInfo getJobFormInfoByTaskId(String taskId) {
        return jobs.get(taskId);
    }

    private final Map<String, String> progressPages = new java.util.concurrent.ConcurrentHashMap<>();

    public void removeProgressPageId(kd.bos.form.IFormView view, String taskId) {
        progressPages.remove(taskId);
    }

    /** Marks the task ended (COMPLETED or ABORTED) in the task centre: prints it and sets the task's final status. */
    public void confirmEndTask(String taskId, String status) {
        kd.bos.host.Host.print("task", taskId + " ended " + status);
        Tasks.feedbackStatus(taskId, status, null, null);
    }

    public void putJobFormInfo(String taskId, kd.bos.schedule.form.JobFormInfo jobFormInfo) {
        jobs.put(taskId, jobFormInfo);
    }
}
