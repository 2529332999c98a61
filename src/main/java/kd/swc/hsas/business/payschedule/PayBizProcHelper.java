/*
 * Builds the dependency graph of pay schedule actions from a process entry collection, then uses
 * it to rank and show those actions. getEntryPreMap reads each row's predecessor ids.
 * getEntryNextMap inverts that map into successor lists keyed by the id as text.
 * setNodeLengthDoLoop walks those successor lists recursively to record each node's longest
 * distance from a start node. viewFlowChart sends every row with its predecessors to a modal chart
 * form. The methods keep no state between calls; the caller owns the depth map and passes it in.
 */
package kd.swc.hsas.business.payschedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 算发薪流程帮助类：前序/后续日程关系、节点深度、流程图
 */
public class PayBizProcHelper {

    /**
     * 各日程的前序日程
     *
     * @param dyColl 流程分录（paybizaction, prepaybizaction）
     * @return 日程ID -> 前序日程ID
     */
    public static Map<Long, List<Long>> getEntryPreMap(DynamicObjectCollection dyColl) {
        // The LinkedHashMap keeps rows in entry order, so the next-map built from it follows the
        // same order. A repeated action id overwrites the earlier row's predecessor list.
        Map<Long, List<Long>> preMap = new LinkedHashMap<>(dyColl.size());
        for (DynamicObject row : dyColl) {
            List<Long> preIds = new ArrayList<>();
            DynamicObjectCollection pres = row.getDynamicObjectCollection("prepaybizaction");
            // A missing predecessor collection gives an empty list, so every row still gets a key
            // and start nodes are the rows with empty lists.
            if (pres != null) {
                for (DynamicObject pre : pres) {
                    preIds.add(pre.getLong("fbasedataid_id"));
                }
            }
            preMap.put(row.getLong("paybizaction.id"), preIds);
        }
        return preMap;
    }

    /**
     * 各日程的后续日程（由前序日程反转）
     *
     * @param dyColl 流程分录
     * @return 日程ID文本 -> 后续日程ID
     */
    public static Map<String, List<Long>> getEntryNextMap(DynamicObjectCollection dyColl) {
        Map<String, List<Long>> nextMap = new LinkedHashMap<>(dyColl.size());
        Map<Long, List<Long>> preMap = getEntryPreMap(dyColl);
        // Each task is seeded with an empty list first, so a task with no successors still appears
        // as a key.
        for (Long task : preMap.keySet()) {
            nextMap.put(String.valueOf(task), new ArrayList<>());
        }
        for (Map.Entry<Long, List<Long>> entry : preMap.entrySet()) {
            for (Long pre : entry.getValue()) {
                // computeIfAbsent also gives a key to a predecessor id that is not itself a row.
                // Example: rows A (no pre), B (pre A) and C (pre A) give {A:[B,C], B:[], C:[]}.
                nextMap.computeIfAbsent(String.valueOf(pre), key -> new ArrayList<>()).add(entry.getKey());
            }
        }
        return nextMap;
    }

    /**
     * 记录各日程离开始节点的最长深度
     *
     * @param node 当前节点
     * @param nextPayTasks 当前节点的后续日程
     * @param entryNextMap 后续日程关系
     * @param nodeLengthMap 日程 -> 深度
     * @param length 当前节点深度
     */
    public static void setNodeLengthDoLoop(Long node, List<Long> nextPayTasks, Map<String, List<Long>> entryNextMap,
        Map<Long, Integer> nodeLengthMap, int length) {
        Integer known = nodeLengthMap.get(node);
        // A node is revisited only when the new path is strictly longer, so the longest depth wins
        // and branches already reached at equal or greater depth are not walked again. Example:
        // with A->B->D and A->D, D is set to 2 through B, and the later visit through A at depth 1
        // stops here.
        if (known != null && known >= length) {
            return;
        }
        nodeLengthMap.put(node, length);
        // null means the node had no key in the successor map, so the walk ends there.
        if (nextPayTasks == null) {
            return;
        }
        for (Long next : nextPayTasks) {
            setNodeLengthDoLoop(next, entryNextMap.get(String.valueOf(next)), entryNextMap, nodeLengthMap, length + 1);
        }
    }

    /**
     * 打开流程图：按行传入日程及其前序日程
     */
    public static void viewFlowChart(IFormView view, DynamicObjectCollection entryEntity, String name) {
        List<Map<String, Object>> nodes = new ArrayList<>(entryEntity.size());
        Map<Long, List<Long>> preMap = getEntryPreMap(entryEntity);
        for (DynamicObject row : entryEntity) {
            Map<String, Object> node = new HashMap<>(4);
            node.put("id", row.getLong("paybizaction.id"));
            node.put("name", row.getString("paybizaction.name"));
            // The list comes from the same pre-map, so rows with a duplicated id share the last
            // such row's predecessors.
            node.put("pre", preMap.get(row.getLong("paybizaction.id")));
            nodes.add(node);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_paybizprocchart");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("name", name);
        parameter.setCustomParam("nodes", nodes);
        // The chart form reads the "name" and "nodes" custom parameters set above.
        view.showForm(parameter);
    }
}
