// Stand-in for the host platform's class of this name: the workflow service. Open approval tasks are
// rows of "wf_task" (businesskey, handler reference to bos_user, status "0" = to do).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class WorkflowServiceHelper {
    /** Shows the flowchart of the bill's process on the page. */
    public static void viewFlowchart(String pageId, Object businessKey) {
        Host.print("flowchart", "bill " + businessKey + " on page " + pageId);
    }

    /** The names of the users each bill's open tasks wait for, by business key. */
    public static Map<String, List<String>> getBizNextAuditors(List<String> businessKeys) {
        Map<String, List<String>> handlers = new LinkedHashMap<>();
        QFilter filter = new QFilter("businesskey", "in", businessKeys).and("status", "=", "0");
        for (DynamicObject task : Store.query("wf_task", new QFilter[] {filter}, null)) {
            handlers.computeIfAbsent(task.getString("businesskey"), key -> new ArrayList<>())
                .add(task.getString("handler.name"));
        }
        return handlers;
    }
}
