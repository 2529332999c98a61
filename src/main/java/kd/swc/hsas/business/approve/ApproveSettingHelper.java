package kd.swc.hsas.business.approve;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.SimpleFilterRow;
import java.util.ArrayList;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;

public class ApproveSettingHelper {

    /**
     * 条件行转为可读文本：字段 比较符 值，按行的逻辑（"1"或，其余且）连接
     */
    public static String getConditionTxt(List<SimpleFilterRow> filterRows, Map<String, String> fieldNameMap) {
        StringBuilder text = new StringBuilder();
        for (SimpleFilterRow row : filterRows) {
            if (text.length() > 0) {
                text.append("1".equals(row.getLogic())
                    ? ResManager.loadKDString(" 或 ", "ApproveSettingHelper_0", "swc-hsas-business")
                    : ResManager.loadKDString(" 且 ", "ApproveSettingHelper_1", "swc-hsas-business"));
            }
            String values = row.getValue().stream().map(SimpleFilterRow.FilterValue::getValue).collect(Collectors.joining(","));
            text.append(fieldNameMap.getOrDefault(row.getFieldName(), row.getFieldName())).append(' ')
                .append(row.getCompareType()).append(' ').append(values);
        }
        return text.toString();
    }

    /**
     * 发薪账户特殊规则可用的条件字段 -> 名称
     */
    public static Map<String, String> getPaySalaryAccountSpRuleMap() {
        Map<String, String> fieldNameMap = new LinkedHashMap<>(8);
        fieldNameMap.put("employee.empnumber", ResManager.loadKDString("工号", "ApproveSettingHelper_2", "swc-hsas-business"));
        fieldNameMap.put("adminorg.name", ResManager.loadKDString("行政组织", "ApproveSettingHelper_3", "swc-hsas-business"));
        fieldNameMap.put("position.name", ResManager.loadKDString("岗位", "ApproveSettingHelper_4", "swc-hsas-business"));
        fieldNameMap.put("payrollgroup.name", ResManager.loadKDString("薪资核算组", "ApproveSettingHelper_5", "swc-hsas-business"));
        return fieldNameMap;
    }

    private static final String KEY_TREEVIEW = "treeviewap";

    /**
     * 在字段树（treeviewap）中搜索名称包含 searchText 的节点并定位到第一个；onlyLeaf 为 true 时只搜索字段（叶子）节点。
     */
    public static void searchTreeNode(String searchText, IFormView view, boolean onlyLeaf) {
        TreeView treeView = view.getControl(KEY_TREEVIEW);
        List<TreeNode> matches = new ArrayList<>(10);
        collect(treeView.getNodes(), searchText == null ? "" : searchText.trim(), onlyLeaf, matches);
        if (matches.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("未搜索到匹配的字段。", "ApproveSettingHelper_0", "swc-hsas-business", new Object[0]));
            return;
        }
        treeView.focusNode(matches.get(0));
    }

    private static void collect(List<TreeNode> nodes, String text, boolean onlyLeaf, List<TreeNode> matches) {
        if (nodes == null) {
            return;
        }
        for (TreeNode node : nodes) {
            if ((!onlyLeaf || node.isLeaf()) && node.getText() != null && node.getText().contains(text)) {
                matches.add(node);
            }
            collect(node.getChildren(), text, onlyLeaf, matches);
        }
    }
}
