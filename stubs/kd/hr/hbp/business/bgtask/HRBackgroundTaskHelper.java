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
}
