package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 公式项目树帮助类
 */
public class FormulaItemOrFuncTreeHelper {

    /**
     * 薪酬项目树：根节点 SL，其下按项目类别分组
     */
    public static List<TreeNode> loadSLItemChildNode(String name, boolean isExpend, Map<String, Map<String, Map<String, Object>>> dataMap) {
        return loadTree(name, isExpend, dataMap.get("salaryitemkey"), "SL", "salaryitemtype_number", "salaryitemtype_name",
                ResManager.loadKDString("薪酬项目-SL", "FormulaItemOrFuncTreeHelper_1", "swc-hsas-business"), false);
    }

    /**
     * 业务项目树（不含考勤业务项目）：根节点 _@_BS，其下按业务类别分组
     */
    public static List<TreeNode> loadBSTreeNodeListWithoutAttBizItem(String name, boolean isExpend, Map<String, Map<String, Map<String, Object>>> dataMap) {
        return loadTree(name, isExpend, dataMap.get("bsitemkey"), "_@_BS", "bizTypeNumber", "bizTypeName",
                ResManager.loadKDString("业务项目-BS", "FormulaItemOrFuncTreeHelper_3", "swc-hsas-business"), true);
    }

    private static List<TreeNode> loadTree(String name, boolean isExpend, Map<String, Map<String, Object>> items, String rootId,
            String typeNumberKey, String typeNameKey, String rootName, boolean withoutAttBizItem) {
        List<TreeNode> nodeList = new ArrayList<>(1);
        if (items == null) {
            return nodeList;
        }
        String suffix = rootId.endsWith("BS") ? "BS" : "SL";
        Map<String, TreeNode> typeNodeMap = new LinkedHashMap<>(16);
        for (Map<String, Object> item : items.values()) {
            if (withoutAttBizItem && Boolean.TRUE.equals(item.get("isAttBizItem"))) {
                continue;
            }
            String itemName = (String) item.get("name");
            if (SWCStringUtils.isNotEmpty(name) && !itemName.contains(name)) {
                continue;
            }
            String typeNumber = (String) item.get(typeNumberKey);
            TreeNode typeNode = typeNodeMap.get(typeNumber);
            if (typeNode == null) {
                typeNode = new TreeNode(rootId, typeNumber + "_@_" + suffix, (String) item.get(typeNameKey));
                typeNode.setExpend(isExpend);
                typeNode.setIsOpened(isExpend);
                typeNodeMap.put(typeNumber, typeNode);
            }
            typeNode.addChild(new TreeNode(typeNumber + "_@_" + suffix, String.valueOf(item.get("uniquecode")), itemName));
        }
        if (typeNodeMap.isEmpty()) {
            return nodeList;
        }
        TreeNode root = new TreeNode("", rootId, rootName);
        root.setChildren(new ArrayList<>(typeNodeMap.values()));
        root.setExpend(isExpend);
        root.setIsOpened(isExpend);
        nodeList.add(root);
        return nodeList;
    }
}
