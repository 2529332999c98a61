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

    /** Creates a floating task for a page and its parent page; returns its id. */
    public String createBaskgroundTask(String taskNumber, String taskName, boolean isFloating, String pageId,
        String parentPageId, Map<String, Object> customData) {
        return createBaskgroundTask(taskNumber, taskName, isFloating, pageId, customData);
    }

    /** Shows the task's progress ball. */
    public void showBaskgroundTask(String taskId) {
        kd.bos.host.Host.print("task", "ball " + taskId + " shown");
    }

    /** Ends the task with the given status. */
    public void confirmEndTask(String taskId, String status) {
        Tasks.feedbackStatus(taskId, status, null, null);
    }
}
