// Stand-in for the host platform's class of this name: the results of print tasks, by task id.
package kd.bos.svc.util.print;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrtTaskResultServiceHelper {
    private static final Map<String, PrtTaskResult> RESULTS = new ConcurrentHashMap<>();

    public static PrtTaskResult getPrtResult(String taskId) {
        return RESULTS.computeIfAbsent(taskId, id -> new PrtTaskResult());
    }
}
