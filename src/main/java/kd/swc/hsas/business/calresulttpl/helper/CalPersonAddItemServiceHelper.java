/*
 * Builds the field tree for choosing person fields in a result template and stores the data behind
 * each leaf in the page cache. Enabled list field configs are loaded in one query. Each is placed
 * under a node for its person rule object, created on first use. Its type, rule object id and
 * field alias are saved in cal_person_data, keyed by the leaf's node id.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 结果模板选择人员字段：字段来源（人员规则对象）下的核算名单字段
 */
public class CalPersonAddItemServiceHelper {

    /**
     * 根节点“字段来源” -> 规则对象 -> 字段；字段数据（类型、规则对象 id、字段）按节点 id 缓存到 cal_person_data
     */
    public TreeNode queryAndBuildTreeNode(SWCPageCache pageCache) {
        TreeNode root = new TreeNode("", "all",
            ResManager.loadKDString("字段来源", "CalPersonAddItemServiceHelper_0", "swc-hsas-business"));
        root.setChildren(new ArrayList<>(10));
        root.setExpend(true);
        // LinkedHashMap keyed by rule object id keeps groups in the order their first field
        // arrives; each new group is appended to the root at that moment.
        Map<Long, TreeNode> sourceNodes = new LinkedHashMap<>(16);
        Map<String, Map<String, Object>> cacheData = new HashMap<>(16);
        DynamicObject[] fields = new SWCDataServiceHelper("hsbs_callistfieldcfg").query(
            "name,number,perruleobj.id,perruleobj.number,perruleobj.name,field,type",
            new QFilter[] {new QFilter("enable", "=", "1")});
        for (DynamicObject field : fields) {
            DynamicObject ruleObj = field.getDynamicObject("perruleobj");
            if (ruleObj == null) {
                // Fields without a rule object are left out of both the tree and the cache.
                continue;
            }
            TreeNode source = sourceNodes.computeIfAbsent(ruleObj.getLong("id"), id -> {
                TreeNode node = new TreeNode("all", ruleObj.getString("number"), ruleObj.getString("name"));
                node.setChildren(new ArrayList<>(10));
                root.getChildren().add(node);
                return node;
            });
            // The field number is both the leaf id and the cache key. Two fields with the same
            // number get two leaves, but the later one overwrites the cached data.
            String nodeId = field.getString("number");
            source.getChildren().add(new TreeNode(source.getId(), nodeId, field.getString("name")));
            Map<String, Object> data = new HashMap<>(4);
            data.put("type", field.getString("type"));
            data.put("perruleobjId", ruleObj.getLong("id"));
            data.put("alias", field.getString("field"));
            cacheData.put(nodeId, data);
        }
        pageCache.put("cal_person_data", cacheData);
        return root;
    }
}
