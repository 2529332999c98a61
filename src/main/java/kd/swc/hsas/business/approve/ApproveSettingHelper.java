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
import java.util.StringJoiner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Label;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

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

    private static final String TPL_ENTITY = "hsas_approvebilltpl";

    /**
     * 取消共享：返回本来就未共享的模板数
     */
    public static int setShareScheme(List<Long> tplIds) {
        return setShare(tplIds, false);
    }

    /**
     * 共享：返回本来就已共享的模板数
     */
    public static int setHasShareScheme(List<Long> tplIds) {
        return setShare(tplIds, true);
    }

    private static int setShare(List<Long> tplIds, boolean share) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(TPL_ENTITY);
        DynamicObject[] tpls = helper.query("id,isshare", new QFilter[]{new QFilter("id", "in", tplIds)});
        int unchanged = 0;
        for (DynamicObject tpl : tpls) {
            if (tpl.getBoolean("isshare") == share) {
                unchanged++;
            } else {
                tpl.set("isshare", share);
                helper.updateOne(tpl);
            }
        }
        return unchanged;
    }

    /**
     * 操作结果弹窗
     */
    public static FormShowParameter getOperationResultParameter(String message) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsbp_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", message);
        return parameter;
    }

    /**
     * 概览预览：启用的概览行依次显示为“显示名称：取值字段（取值方式）”
     */
    public static void setPreviewText(IFormView view, DynamicObjectCollection overviewEntryEntity) {
        StringJoiner text = new StringJoiner("；");
        for (DynamicObject overview : overviewEntryEntity) {
            if (!overview.getBoolean("isenable")) {
                continue;
            }
            String valueType = overview.getString("valuetype");
            text.add(overview.getString("displayname") + "：" + overview.getString("fieldvalue")
                + (valueType == null || valueType.isEmpty() ? "" : "（" + valueType + "）"));
        }
        Label label = view.getControl("previewtext");
        label.setText(text.toString());
    }

    /**
     * 发放明细可选字段：显示名称 -> 发放明细字段
     */
    public static Map<String, String> getPayDetailFieldNameMap() {
        Map<String, String> fields = new LinkedHashMap<>(8);
        fields.put("收款人", "payee");
        fields.put("开户银行", "bank");
        fields.put("银行账号", "bankcard");
        fields.put("发放方式", "paytype");
        fields.put("实发金额", "netsalary");
        return fields;
    }
    /**
     * 审批单概览：启用的概览行依次显示为“显示名称：值”。值取各计算任务汇总数据中该行的查询字段（或其 sys_ 别名），数字跨任务相加；
     * 人员信息字段显示计薪人数
     */
    public static kd.bos.metadata.form.container.FlexPanelAp setOverViewText(IFormView view,
            DynamicObjectCollection overViewDyCollection, Map<Long, kd.bos.algo.DataSet> taskDataMap,
            Map<Long, Map<String, String>> taskSelectFieldMap, Map<Long, DynamicObject[]> taskPersonMap,
            java.util.Set<String> calPersonColList, List<Long> calPersonIds) {
        kd.bos.metadata.form.container.FlexPanelAp panel = new kd.bos.metadata.form.container.FlexPanelAp();
        panel.setKey("flexpanelap_text");
        int index = 0;
        for (DynamicObject overViewDy : overViewDyCollection) {
            if (!overViewDy.getBoolean("isenable")) {
                continue;
            }
            String displayName = overViewDy.getString("displayname");
            java.math.BigDecimal sum = null;
            StringJoiner texts = new StringJoiner("、");
            for (Map.Entry<Long, kd.bos.algo.DataSet> task : taskDataMap.entrySet()) {
                String field = taskSelectFieldMap.getOrDefault(task.getKey(), new LinkedHashMap<>()).get(displayName);
                if (field == null) {
                    continue;
                }
                if (calPersonColList.contains(field)) {
                    DynamicObject[] persons = taskPersonMap.get(task.getKey());
                    sum = (sum == null ? java.math.BigDecimal.ZERO : sum).add(java.math.BigDecimal.valueOf(persons == null ? 0 : persons.length));
                    continue;
                }
                for (kd.bos.algo.Row row : task.getValue()) {
                    // 总薪资、净薪资按带 sys_ 前缀的别名汇总
                    Object value = row.get(field.toLowerCase(java.util.Locale.ROOT));
                    value = value == null ? row.get("sys_" + field.toLowerCase(java.util.Locale.ROOT)) : value;
                    if (value instanceof Number) {
                        sum = (sum == null ? java.math.BigDecimal.ZERO : sum).add(new java.math.BigDecimal(value.toString()));
                    } else if (value != null) {
                        texts.add(value.toString());
                    }
                }
            }
            String value = sum != null ? sum.stripTrailingZeros().toPlainString() : texts.toString();
            kd.bos.metadata.form.control.LabelAp label = new kd.bos.metadata.form.control.LabelAp();
            label.setKey("overviewtext_" + index++);
            label.setName(new kd.bos.dataentity.entity.LocaleString(displayName + "：" + value));
            panel.getItems().add(label);
        }
        return panel;
    }
}
