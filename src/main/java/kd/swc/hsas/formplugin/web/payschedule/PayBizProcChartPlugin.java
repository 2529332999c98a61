/*
 * When new data is created, shows the caller's name and adds one entryentity row per node, in the
 * order passed in. Each row holds the node's name and, when the node has predecessors, their names
 * joined by ", ".
 */
package kd.swc.hsas.formplugin.web.payschedule;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 算发薪流程图：按打开方传入的顺序逐行展示流程名称（name）下的日程节点（nodes）及其前序日程
 */
public class PayBizProcChartPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        this.getModel().setValue("name", parameter.getCustomParam("name"));
        List<Map<String, Object>> nodes = parameter.getCustomParam("nodes");
        if (nodes == null) {
            return;
        }
        // The first pass maps every node id to its name, so predecessors can be named even if they
        // appear later in the list.
        Map<String, Object> nameMap = new HashMap<>(nodes.size());
        for (Map<String, Object> node : nodes) {
            // Ids are keyed as Strings so that Long, Integer or String ids in nodes and pre still
            // match. For example, A with id 1 and B with pre [1] gives B's row "A".
            nameMap.put(String.valueOf(node.get("id")), node.get("name"));
        }
        for (Map<String, Object> node : nodes) {
            int row = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("nodename", node.get("name"), row);
            List<?> pre = (List<?>) node.get("pre");
            if (pre != null && !pre.isEmpty()) {
                // A predecessor id with no matching node shows as "null".
                this.getModel().setValue("prenodes", pre.stream().map(id -> String.valueOf(nameMap.get(String.valueOf(id))))
                    .collect(Collectors.joining(", ")), row);
            }
        }
    }
}
