package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import java.util.LinkedHashMap;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class FormulaItemOrFuncTreeHelper {
    private static final String FORMPLUGIN = "swc-hsas-business";

    public static List<TreeNode> loadFTTreeNodeList(String searchText, boolean isExpend, Map<String, Map<String, Map<String, Object>>> dataMap) {
        return load("FT", ResManager.loadKDString("取数项目", "FormulaItemOrFuncTreeHelper_0", FORMPLUGIN), searchText, isExpend, dataMap);
    }

    public static List<TreeNode> loadSLItemChildNode(String searchText, boolean isExpend, Map<String, Map<String, Map<String, Object>>> dataMap) {
        if (dataMap != null && dataMap.containsKey("salaryitemkey")) {
            // 按薪酬项目类别分组的项目数据（结果校验方案）
            return loadTree(searchText, isExpend, dataMap.get("salaryitemkey"), "SL", "salaryitemtype_number", "salaryitemtype_name",
                    ResManager.loadKDString("薪酬项目-SL", "FormulaItemOrFuncTreeHelper_1", "swc-hsas-business"), false);
        }
        return load("SL", ResManager.loadKDString("薪酬项目", "FormulaItemOrFuncTreeHelper_1", FORMPLUGIN), searchText, isExpend, dataMap);
    }

    public static List<TreeNode> loadBSTreeNodeList(String searchText, boolean isExpend, Map<String, Map<String, Map<String, Object>>> dataMap) {
        return load("BS", ResManager.loadKDString("业务项目", "FormulaItemOrFuncTreeHelper_2", FORMPLUGIN), searchText, isExpend, dataMap);
    }

    public static List<TreeNode> loadSPTreeNodeList(String searchText, boolean isExpend, Map<String, Map<String, Map<String, Object>>> dataMap) {
        return load("SP", ResManager.loadKDString("支持项目", "FormulaItemOrFuncTreeHelper_3", FORMPLUGIN), searchText, isExpend, dataMap);
    }

    public static List<TreeNode> loadACTreeNodeList(String searchText, boolean isExpend, Map<String, Map<String, Map<String, Object>>> dataMap) {
        return load("AC", ResManager.loadKDString("累计项", "FormulaItemOrFuncTreeHelper_4", FORMPLUGIN), searchText, isExpend, dataMap);
    }

    public static List<TreeNode> queryFuncDefineList(String searchText, boolean isExpend, Map<String, Map<String, Map<String, Object>>> dataMap) {
        return load("FC", ResManager.loadKDString("函数", "FormulaItemOrFuncTreeHelper_5", FORMPLUGIN), searchText, isExpend, dataMap);
    }

    /** 数据分级：根节点DM，其下分级节点，再下为结果节点 */
    public static List<TreeNode> queryDataGradeDefineList(String searchText, boolean isExpend, Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<TreeNode> list = new ArrayList<>(1);
        Map<String, Map<String, Object>> grades = dataMap == null ? null : dataMap.get("DM");
        if (grades == null) {
            return list;
        }
        TreeNode root = new TreeNode(null, "DM", ResManager.loadKDString("数据分级", "FormulaItemOrFuncTreeHelper_6", FORMPLUGIN));
        for (Map.Entry<String, Map<String, Object>> entry : grades.entrySet()) {
            Map<String, Object> grade = entry.getValue();
            String gradeName = (String) grade.get("gradeName");
            String resultName = (String) grade.get("name");
            if (searchText != null && !gradeName.contains(searchText) && !resultName.contains(searchText)) {
                continue;
            }
            String gradeId = (String) grade.get("uniquecode");
            TreeNode gradeNode = null;
            for (TreeNode child : root.getChildren() == null ? new ArrayList<TreeNode>() : root.getChildren()) {
                if (gradeId.equals(child.getId())) {
                    gradeNode = child;
                }
            }
            if (gradeNode == null) {
                gradeNode = new TreeNode("DM", gradeId, gradeName);
                gradeNode.setIsOpened(isExpend);
                root.addChild(gradeNode);
            }
            gradeNode.addChild(new TreeNode(gradeId, entry.getKey(), resultName));
        }
        if (searchText != null && root.getChildren() == null) {
            return list;
        }
        root.setIsOpened(isExpend);
        list.add(root);
        return list;
    }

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
            if (searchText == null || name.contains(searchText)) {
                TreeNode node = new TreeNode(type, entry.getKey(), name);
                node.setLeaf(true);
                root.addChild(node);
            }
        }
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
        parameter.setCustomParam("content", content);
        view.showForm(parameter);
    }

    /** 第一条公式示例的内容 */
    public static String getFormulaExample() {
        return FormulaExampleHelper.getAllFormulaExample().get(0).get("formulacontent");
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
