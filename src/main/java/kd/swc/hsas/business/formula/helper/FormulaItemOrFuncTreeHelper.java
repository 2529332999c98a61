/*
 * Turns item and function data into TreeNode lists for the formula editor, one root per category.
 * Each category loader picks one of two shapes by what dataMap holds. When a group key such as
 * "ftitemkey" is present, loadGroupTree builds root, group and leaf levels. Otherwise load builds
 * a flat root with leaves from the category-keyed data of FormulaDataServiceHelper. A null search
 * text means no filtering. Leaf ids are unique codes, or composite grade keys for DM, and
 * getCheckTreeNodeList finds nodes by these ids.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 项目与函数树。两种项目数据：公式编辑的“类别（FT、SL、BS、SP、AC、FC、DM）-> 唯一编码 -> 项目”，每类一棵
 * 根节点下挂项目的树；按分组取的“ftitemkey、salaryitemkey、bsitemkey、spitemkey -> 名称 -> 项目”，
 * 取数项目（FT）、薪酬项目（SL）、业务项目（BS）、支持项目（SP）各一棵二级树，叶子节点 id 为项目唯一码
 */
public class FormulaItemOrFuncTreeHelper {
    private static final String FORMPLUGIN = "swc-hsas-business";

    /**
     * Grouped data gives root "_@_FT" with groups from ftItemGroupNumber. Otherwise the flat "FT"
     * tree is built.
     */
    public static List<TreeNode> loadFTTreeNodeList(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        if (dataMap != null && dataMap.containsKey("ftitemkey")) {
            return loadGroupTree(items(name, "ftitemkey", dataMap), "ftItemGroupNumber", "ftItemGroupName", "_@_FT", "FT",
                ResManager.loadKDString("取数项目-FT", "FormulaItemOrFuncTreeHelper_8", "swc-hsas-business"), isExpend);
        }
        return load("FT", ResManager.loadKDString("取数项目", "FormulaItemOrFuncTreeHelper_0", FORMPLUGIN), name, isExpend, dataMap);
    }

    public static List<TreeNode> loadSLItemChildNode(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        // The grouped tree's root id is "SL" here, unlike the "_@_" roots of the other grouped
        // trees.
        if (dataMap != null && dataMap.containsKey("salaryitemkey")) {
            // 按薪酬项目类别分组的项目数据（结果校验方案、核算结果模板）
            return loadGroupTree(items(name, "salaryitemkey", dataMap), "salaryitemtype_number", "salaryitemtype_name", "SL",
                "SL", ResManager.loadKDString("薪酬项目-SL", "FormulaItemOrFuncTreeHelper_1", "swc-hsas-business"), isExpend);
        }
        return load("SL", ResManager.loadKDString("薪酬项目", "FormulaItemOrFuncTreeHelper_1", FORMPLUGIN), name, isExpend, dataMap);
    }

    public static List<TreeNode> loadBSTreeNodeList(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        // Grouped business items use root id "_@_ALL", which keeps them apart from the "_@_BS"
        // root of the variant without attendance items.
        if (dataMap != null && dataMap.containsKey("bsitemkey")) {
            return loadGroupTree(items(name, "bsitemkey", dataMap), "bizTypeNumber", "bizTypeName", "_@_ALL", "BS",
                ResManager.loadKDString("业务项目-BS", "FormulaItemOrFuncTreeHelper_3", "swc-hsas-business"), isExpend);
        }
        return load("BS", ResManager.loadKDString("业务项目", "FormulaItemOrFuncTreeHelper_2", FORMPLUGIN), name, isExpend, dataMap);
    }

    /**
     * 业务项目树（不含考勤业务项目）：根节点 _@_BS，其下按业务类别分组
     */
    public static List<TreeNode> loadBSTreeNodeListWithoutAttBizItem(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        // Unlike the other loaders, this has no flat fallback and requires a non-null dataMap
        // holding "bsitemkey" data. The list is copied before removeIf, so the filter never
        // touches a list it did not create.
        List<Map<String, Object>> items = new ArrayList<>(items(name, "bsitemkey", dataMap));
        // Only items whose isAttBizItem is Boolean.TRUE are dropped; a missing or false flag keeps
        // the item.
        items.removeIf(item -> Boolean.TRUE.equals(item.get("isAttBizItem")));
        return loadGroupTree(items, "bizTypeNumber", "bizTypeName", "_@_BS", "BS",
            ResManager.loadKDString("业务项目-BS", "FormulaItemOrFuncTreeHelper_3", "swc-hsas-business"), isExpend);
    }

    public static List<TreeNode> loadSPTreeNodeList(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        // Without grouped data this falls back to the flat "SP" tree, like the other loaders.
        if (dataMap == null || !dataMap.containsKey("spitemkey")) {
            return load("SP", ResManager.loadKDString("支持项目", "FormulaItemOrFuncTreeHelper_3", FORMPLUGIN), name, isExpend, dataMap);
        }
        List<Map<String, Object>> items = items(name, "spitemkey", dataMap);
        List<TreeNode> roots = new ArrayList<>(1);
        // No matching items means no root at all, not an empty root.
        if (items.isEmpty()) {
            return roots;
        }
        // Support items are not grouped: leaves sit directly under "_@_SP", with parent id "" as
        // the grouped roots have.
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

    public static List<TreeNode> loadACTreeNodeList(String searchText, boolean isExpend, Map<String, Map<String, Map<String, Object>>> dataMap) {
        return load("AC", ResManager.loadKDString("累计项", "FormulaItemOrFuncTreeHelper_4", FORMPLUGIN), searchText, isExpend, dataMap);
    }

    public static List<TreeNode> queryFuncDefineList(String searchText, boolean isExpend, Map<String, Map<String, Map<String, Object>>> dataMap) {
        return load("FC", ResManager.loadKDString("函数", "FormulaItemOrFuncTreeHelper_5", FORMPLUGIN), searchText, isExpend, dataMap);
    }

    /** 数据分级：根节点DM，其下分级节点，再下为结果节点 */
    public static List<TreeNode> queryDataGradeDefineList(String searchText, boolean isExpend, Map<String, Map<String, Map<String, Object>>> dataMap) {
        // Builds three levels: the root "DM", one node per grade (id = grade unique code), and one
        // leaf per result (id = composite key such as "G01.A"). findDataGradeById accepts that
        // composite key.
        List<TreeNode> list = new ArrayList<>(1);
        // No DM category gives an empty list. An empty DM category with no search text still gives
        // a bare root.
        Map<String, Map<String, Object>> grades = dataMap == null ? null : dataMap.get("DM");
        if (grades == null) {
            return list;
        }
        TreeNode root = new TreeNode(null, "DM", ResManager.loadKDString("数据分级", "FormulaItemOrFuncTreeHelper_6", FORMPLUGIN));
        for (Map.Entry<String, Map<String, Object>> entry : grades.entrySet()) {
            Map<String, Object> grade = entry.getValue();
            String gradeName = (String) grade.get("gradeName");
            String resultName = (String) grade.get("name");
            // A result is kept when either the grade name or the result name contains the search
            // text, so a grade node can show only some of its results.
            if (searchText != null && !gradeName.contains(searchText) && !resultName.contains(searchText)) {
                continue;
            }
            String gradeId = (String) grade.get("uniquecode");
            TreeNode gradeNode = null;
            // A linear scan finds the grade node created for an earlier result of the same grade.
            // A null children list is treated as no grade nodes yet.
            for (TreeNode child : root.getChildren() == null ? new ArrayList<TreeNode>() : root.getChildren()) {
                if (gradeId.equals(child.getId())) {
                    gradeNode = child;
                }
            }
            // Grade nodes are created only when a result passes the search, so a grade with no
            // passing results does not appear.
            if (gradeNode == null) {
                gradeNode = new TreeNode("DM", gradeId, gradeName);
                gradeNode.setIsOpened(isExpend);
                root.addChild(gradeNode);
            }
            gradeNode.addChild(new TreeNode(gradeId, entry.getKey(), resultName));
        }
        // With a search that matched nothing, no root is returned, so empty categories disappear
        // from search results.
        if (searchText != null && root.getChildren() == null) {
            return list;
        }
        root.setIsOpened(isExpend);
        list.add(root);
        return list;
    }

    /**
     * Flat tree shared by several categories: the root id is the category code (parent null) and
     * leaf ids are the map keys (unique codes).
     */
    private static List<TreeNode> load(String type, String text, String searchText, boolean isExpend,
            Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<TreeNode> list = new ArrayList<>(1);
        Map<String, Map<String, Object>> items = dataMap == null ? null : dataMap.get(type);
        if (items == null) {
            return list;
        }
        TreeNode root = new TreeNode(null, type, text);
        for (Map.Entry<String, Map<String, Object>> entry : items.entrySet()) {
            String name = (String) entry.getValue().get("name");
            // The search here matches the name only, case-sensitively, unlike findItemByName,
            // which also matches unique code and number.
            if (searchText == null || name.contains(searchText)) {
                TreeNode node = new TreeNode(type, entry.getKey(), name);
                node.setLeaf(true);
                root.addChild(node);
            }
        }
        // As with data grades, a search with no match returns no root, while no search keeps an
        // empty root.
        if (searchText != null && root.getChildren() == null) {
            return list;
        }
        root.setIsOpened(isExpend);
        list.add(root);
        return list;
    }

    /** 打开公式示例页或预览页，页面参数content为公式内容 */
    public static void openFormulaExamplePage(IFormView view, String formId, ShowType showType, String content) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        // The target page reads the formula text from the custom parameter "content".
        parameter.setCustomParam("content", content);
        view.showForm(parameter);
    }

    /** 第一条公式示例的内容 */
    public static String getFormulaExample() {
        // Returns the content of the first example in FormulaExampleHelper, so reordering that
        // list changes this result.
        return FormulaExampleHelper.getAllFormulaExample().get(0).get("formulacontent");
    }

    /**
     * 树中 id 在唯一码集合里的节点
     */
    public static List<TreeNode> getCheckTreeNodeList(List<TreeNode> nodeList, Set<String> uniqueCodes) {
        // Walks depth-first with each node before its descendants, collecting nodes whose id is in
        // uniqueCodes. A null list ends the recursion. uniqueCodes must be non-null.
        List<TreeNode> checked = new ArrayList<>(10);
        if (nodeList == null) {
            return checked;
        }
        for (TreeNode node : nodeList) {
            if (uniqueCodes.contains(node.getId())) {
                checked.add(node);
            }
            // Children are searched whether or not their parent matched, so both a group and its
            // leaves can be returned.
            checked.addAll(getCheckTreeNodeList(node.getChildren(), uniqueCodes));
        }
        return checked;
    }

    private static List<Map<String, Object>> items(String name, String key,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        // Without a search name every item of that key is returned (empty if the key is absent).
        // Otherwise the matches of findItemByName are returned. dataMap must be non-null.
        return name == null ? FormulaDataServiceHelper.mapToList(dataMap.get(key))
            : FormulaDataServiceHelper.findItemByName(name, key, dataMap);
    }

    /** 根节点 -> 分组节点（id“分组编码_@_类别”）-> 项目叶子节点 */
    private static List<TreeNode> loadGroupTree(List<Map<String, Object>> items, String groupNumberKey,
        String groupNameKey, String rootId, String category, String rootText, boolean isExpend) {
        // Groups appear in the order their first item is seen. No items means no root.
        List<TreeNode> roots = new ArrayList<>(1);
        if (items.isEmpty()) {
            return roots;
        }
        Map<String, TreeNode> groups = new LinkedHashMap<>(16);
        for (Map<String, Object> item : items) {
            String groupNumber = (String) item.get(groupNumberKey);
            // Group ids join the group number and category, e.g. group "G1" in "FT" gives
            // "G1_@_FT". A missing number yields the text "null".
            String groupId = groupNumber + "_@_" + category;
            // The group node is built from the first item of its group, so that item's group name
            // labels the group.
            TreeNode group = groups.computeIfAbsent(groupNumber, k -> {
                TreeNode node = new TreeNode(rootId, groupId, (String) item.get(groupNameKey));
                node.setChildren(new ArrayList<>(10));
                node.setExpend(isExpend);
                node.setIsOpened(isExpend);
                return node;
            });
            // Leaf ids are String.valueOf(uniquecode), so a missing code gives the id "null".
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
