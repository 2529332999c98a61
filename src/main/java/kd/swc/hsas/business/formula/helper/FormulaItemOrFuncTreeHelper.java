package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;

/**
 * 项目树：取数项目（FT）、薪酬项目（SL）、业务项目（BS）、支持项目（SP）各一棵二级树，叶子节点 id 为项目唯一码
 */
public class FormulaItemOrFuncTreeHelper {

    public static List<TreeNode> loadFTTreeNodeList(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        return loadGroupTree(items(name, "ftitemkey", dataMap), "ftItemGroupNumber", "ftItemGroupName", "_@_FT", "FT",
            ResManager.loadKDString("取数项目-FT", "FormulaItemOrFuncTreeHelper_8", "swc-hsas-business"), isExpend);
    }

    public static List<TreeNode> loadSLItemChildNode(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        return loadGroupTree(items(name, "salaryitemkey", dataMap), "salaryitemtype_number", "salaryitemtype_name", "SL",
            "SL", ResManager.loadKDString("薪酬项目-SL", "FormulaItemOrFuncTreeHelper_1", "swc-hsas-business"), isExpend);
    }

    public static List<TreeNode> loadBSTreeNodeList(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        return loadGroupTree(items(name, "bsitemkey", dataMap), "bizTypeNumber", "bizTypeName", "_@_ALL", "BS",
            ResManager.loadKDString("业务项目-BS", "FormulaItemOrFuncTreeHelper_3", "swc-hsas-business"), isExpend);
    }

    /**
     * 业务项目树（不含考勤业务项目）：根节点 _@_BS，其下按业务类别分组
     */
    public static List<TreeNode> loadBSTreeNodeListWithoutAttBizItem(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> items = new ArrayList<>(items(name, "bsitemkey", dataMap));
        items.removeIf(item -> Boolean.TRUE.equals(item.get("isAttBizItem")));
        return loadGroupTree(items, "bizTypeNumber", "bizTypeName", "_@_BS", "BS",
            ResManager.loadKDString("业务项目-BS", "FormulaItemOrFuncTreeHelper_3", "swc-hsas-business"), isExpend);
    }

    public static List<TreeNode> loadSPTreeNodeList(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> items = items(name, "spitemkey", dataMap);
        List<TreeNode> roots = new ArrayList<>(1);
        if (items.isEmpty()) {
            return roots;
        }
        TreeNode root = new TreeNode("", "_@_SP",
            ResManager.loadKDString("支持项目-SP", "FormulaItemOrFuncTreeHelper_5", "swc-hsas-business"));
        List<TreeNode> leaves = new ArrayList<>(items.size());
        for (Map<String, Object> item : items) {
            leaves.add(new TreeNode("_@_SP", String.valueOf(item.get("uniquecode")), (String) item.get("name")));
        }
        root.setChildren(leaves);
        root.setExpend(isExpend);
        root.setIsOpened(isExpend);
        roots.add(root);
        return roots;
    }

    /**
     * 树中 id 在唯一码集合里的节点
     */
    public static List<TreeNode> getCheckTreeNodeList(List<TreeNode> nodeList, Set<String> uniqueCodes) {
        List<TreeNode> checked = new ArrayList<>(10);
        if (nodeList == null) {
            return checked;
        }
        for (TreeNode node : nodeList) {
            if (uniqueCodes.contains(node.getId())) {
                checked.add(node);
            }
            checked.addAll(getCheckTreeNodeList(node.getChildren(), uniqueCodes));
        }
        return checked;
    }

    private static List<Map<String, Object>> items(String name, String key,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        return name == null ? FormulaDataServiceHelper.mapToList(dataMap.get(key))
            : FormulaDataServiceHelper.findItemByName(name, key, dataMap);
    }

    /** 根节点 -> 分组节点（id“分组编码_@_类别”）-> 项目叶子节点 */
    private static List<TreeNode> loadGroupTree(List<Map<String, Object>> items, String groupNumberKey,
        String groupNameKey, String rootId, String category, String rootText, boolean isExpend) {
        List<TreeNode> roots = new ArrayList<>(1);
        if (items.isEmpty()) {
            return roots;
        }
        Map<String, TreeNode> groups = new LinkedHashMap<>(16);
        for (Map<String, Object> item : items) {
            String groupNumber = (String) item.get(groupNumberKey);
            String groupId = groupNumber + "_@_" + category;
            TreeNode group = groups.computeIfAbsent(groupNumber, k -> {
                TreeNode node = new TreeNode(rootId, groupId, (String) item.get(groupNameKey));
                node.setChildren(new ArrayList<>(10));
                node.setExpend(isExpend);
                node.setIsOpened(isExpend);
                return node;
            });
            group.getChildren().add(new TreeNode(groupId, String.valueOf(item.get("uniquecode")), (String) item.get("name")));
        }
        TreeNode root = new TreeNode("", rootId, rootText);
        root.setChildren(new ArrayList<>(groups.values()));
        root.setExpend(isExpend);
        root.setIsOpened(isExpend);
        roots.add(root);
        return roots;
    }
}
