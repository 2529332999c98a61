/*
 * Maps business documents to their current workflow handlers by joining each document's handler
 * list into one string.
 */
package kd.swc.hsas.business.workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 工作流帮助类
 */
public class WorkflowHelper {

    /**
     * 单据当前处理人：单据主键 -> 处理人姓名（多人以";"分隔），没有待办的单据不在结果中
     */
    public static Map<String, String> getNextAuditors(List<String> pkIds) {
        Map<String, String> auditors = new HashMap<>(pkIds.size());
        Map<String, List<String>> handlers = WorkflowServiceHelper.getBizNextAuditors(pkIds);
        for (Map.Entry<String, List<String>> entry : handlers.entrySet()) {
            // Documents with an empty handler list are dropped; handlers ["A", "B"] become "A;B".
            if (!entry.getValue().isEmpty()) {
                auditors.put(entry.getKey(), String.join(";", entry.getValue()));
            }
        }
        return auditors;
    }
}
