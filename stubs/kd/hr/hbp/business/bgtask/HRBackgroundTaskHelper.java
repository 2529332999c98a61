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
}
