/*
 * Backs the approval-bill template editor: it turns filter rows into readable condition text,
 * searches and rebuilds the field and view trees, toggles template sharing, builds overview text,
 * and keeps rule entries in step with the view entries. The view entry (schemeentryentity) is the
 * hub: buildLeftTree makes one tree node per view with the entry id as node id. showColumn,
 * addShowColumn and removeShowColumn link rule rows to those nodes through the id column that
 * schemeFields picks for each rule entry. After a copy, assembleData repoints rule rows to the new
 * view ids through each view's boid.
 */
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.swc.hsas.common.dto.ApproveSettingDTO;

public class ApproveSettingHelper {

    /**
     * 条件行转为可读文本：字段 比较符 值，按行的逻辑（"1"或，其余且）连接
     */
    public static String getConditionTxt(List<SimpleFilterRow> filterRows, Map<String, String> fieldNameMap) {
        StringBuilder text = new StringBuilder();
        for (SimpleFilterRow row : filterRows) {
            // The separator comes from the logic of the row being appended, so the first row's
            // logic is never used; rows A and B with B's logic "1" give "A 或 B", any other logic
            // gives "A 且 B".
            if (text.length() > 0) {
                text.append("1".equals(row.getLogic())
                    ? ResManager.loadKDString(" 或 ", "ApproveSettingHelper_0", "swc-hsas-business")
                    : ResManager.loadKDString(" 且 ", "ApproveSettingHelper_1", "swc-hsas-business"));
            }
            // Several values of one row are joined with commas; a field key missing from
            // fieldNameMap is shown as the raw key, followed by the compare type as stored.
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
        // LinkedHashMap keeps insertion order, so callers listing these fields see them in the
        // order they are put here.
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
        // A null search text becomes empty, and since every string contains "", an empty search
        // matches every node, or every leaf with onlyLeaf.
        collect(treeView.getNodes(), searchText == null ? "" : searchText.trim(), onlyLeaf, matches);
        if (matches.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("未搜索到匹配的字段。", "ApproveSettingHelper_0", "swc-hsas-business", new Object[0]));
            return;
        }
        // Only the first match in parent-before-child order gets focus; later matches are
        // collected but not used.
        treeView.focusNode(matches.get(0));
    }

    private static void collect(List<TreeNode> nodes, String text, boolean onlyLeaf, List<TreeNode> matches) {
        if (nodes == null) {
            return;
        }
        for (TreeNode node : nodes) {
            // A parent is tested before its children and the recursion continues into the children
            // even when the parent matched; nodes with null text never match.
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
        // Counts templates already in the target state; ids with no matching template are not
        // counted, so unchanged plus updated can be less than tplIds.size().
        int unchanged = 0;
        for (DynamicObject tpl : tpls) {
            if (tpl.getBoolean("isshare") == share) {
                unchanged++;
            } else {
                tpl.set("isshare", share);
                // Each changed template is saved by its own update call.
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
            // Disabled rows are left out; display name A, field F and value type V give "A：F（V）",
            // with no value type just "A：F", and rows are joined by "；".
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
        // Keys are literal display names and values the pay-detail field keys; insertion order is
        // kept.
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
        // index counts only enabled rows, so label keys run overviewtext_0, overviewtext_1 and so
        // on without gaps.
        int index = 0;
        for (DynamicObject overViewDy : overViewDyCollection) {
            if (!overViewDy.getBoolean("isenable")) {
                continue;
            }
            String displayName = overViewDy.getString("displayname");
            java.math.BigDecimal sum = null;
            StringJoiner texts = new StringJoiner("、");
            for (Map.Entry<Long, kd.bos.algo.DataSet> task : taskDataMap.entrySet()) {
                // Each task has its own display-name-to-field mapping; a task with no mapping, or
                // none for this display name, adds nothing to this row.
                String field = taskSelectFieldMap.getOrDefault(task.getKey(), new LinkedHashMap<>()).get(displayName);
                if (field == null) {
                    continue;
                }
                // Fields in calPersonColList are counted rather than read: each task adds its
                // number of person records, a missing entry counting as 0, so 12 and 8 persons
                // give 20.
                if (calPersonColList.contains(field)) {
                    DynamicObject[] persons = taskPersonMap.get(task.getKey());
                    sum = (sum == null ? java.math.BigDecimal.ZERO : sum).add(java.math.BigDecimal.valueOf(persons == null ? 0 : persons.length));
                    continue;
                }
                // Every row of each task's data adds to the same sum; the loop reads a copy of the
                // task's DataSet rather than the map's instance.
                for (kd.bos.algo.Row row : task.getValue().copy()) {
                    // 总薪资、净薪资按带 sys_ 前缀的别名汇总
                    Object value = row.get(field.toLowerCase(java.util.Locale.ROOT));
                    // Columns are looked up in lower case, and the sys_ alias is tried only when
                    // the plain column gives null.
                    value = value == null ? row.get("sys_" + field.toLowerCase(java.util.Locale.ROOT)) : value;
                    // Numbers pass through toString into BigDecimal so their decimal digits are
                    // kept; other non-null values are collected as text.
                    if (value instanceof Number) {
                        sum = (sum == null ? java.math.BigDecimal.ZERO : sum).add(new java.math.BigDecimal(value.toString()));
                    } else if (value != null) {
                        texts.add(value.toString());
                    }
                }
            }
            // Once any number was summed the text values are dropped; 1200.50 and 800.50 from two
            // tasks sum to 2001.00 and display as 2001. With neither numbers nor text the value is
            // empty.
            String value = sum != null ? sum.stripTrailingZeros().toPlainString() : texts.toString();
            kd.bos.metadata.form.control.LabelAp label = new kd.bos.metadata.form.control.LabelAp();
            label.setKey("overviewtext_" + index++);
            label.setName(new kd.bos.dataentity.entity.LocaleString(displayName + "：" + value));
            panel.getItems().add(label);
        }
        return panel;
    }

    private static final String KEY_SCHEME_TREE = "schemetreeviewap";

    /**
     * 按模板的审批视图分录重建左侧审批视图树（schemetreeviewap）
     */
    public static void buildLeftTree(IFormView view, List<TreeNode> schemeNodes) {
        TreeView treeView = view.getControl(KEY_SCHEME_TREE);
        // Uses the view entries currently held in the form model.
        buildLeftTree(schemeNodes, view.getModel().getEntryEntity("schemeentryentity"), treeView);
    }

    /**
     * 审批视图分录每行一个树节点（节点 id 为分录 id，文本为视图名称），节点放入 nodes 并重建树
     */
    public static void buildLeftTree(List<TreeNode> nodes, DynamicObjectCollection schemeEntry, TreeView treeView) {
        // nodes is cleared and refilled in place so the caller's list keeps matching the tree;
        // node ids are entry ids as strings, the key showColumn looks up.
        nodes.clear();
        for (DynamicObject scheme : schemeEntry) {
            nodes.add(new TreeNode("", String.valueOf(scheme.getLong("id")), scheme.getString("schemename")));
        }
        // Existing nodes are removed first, so repeated calls do not duplicate nodes.
        treeView.deleteAllNodes();
        treeView.addNodes(nodes);
    }

    /**
     * 显示模板详情：审批视图树，勾选默认规则中的视图，特殊规则的视图文本
     */
    public static void showDetail(IFormView view, List<TreeNode> schemeNodes) {
        buildLeftTree(view, schemeNodes);
        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        // Keys are entry ids in string form, so rule rows can find their node by the entry id they
        // store.
        schemeNodes.forEach(node -> nodeMap.put(node.getId(), node));
        // Only default-rule views are checked in the tree; special rules are shown as text through
        // initSpecialEntity.
        showColumn(view.getControl(KEY_SCHEME_TREE), view.getModel().getEntryEntity("defaultruleentity"), nodeMap, "defaultruleentity");
        initSpecialEntity(view, view.getModel().getEntryEntity("specialentryentity"));
    }

    /**
     * 分录 -> 视图名称字段、视图分录 id 字段、视图 boid 字段
     */
    private static String[] schemeFields(String entryKey) {
        // The array is ordered name, entry id, boid, and callers index 0, 1, 2 by that order; any
        // key other than the two special entries, defaultruleentity included, gets the
        // default-rule fields.
        switch (entryKey) {
            case "approvespecialruleentity":
                return new String[] {"apvspecialschename", "apvspecialschentry", "apvspecialschentryboid"};
            case "agentspecialruleentity":
                return new String[] {"agespecialschename", "agespecialschentry", "agespecialschentryboid"};
            default:
                return new String[] {"defaultschemename", "defaultschemeentry", "defaultschemeentryboid"};
        }
    }

    /**
     * 勾选分录中已有的视图对应的树节点
     */
    public static void showColumn(TreeView treeView, DynamicObjectCollection entry, Map<String, TreeNode> nodeMap, String entryKey) {
        String idField = schemeFields(entryKey)[1];
        List<TreeNode> checked = new ArrayList<>(10);
        for (DynamicObject row : entry) {
            // Rows whose view id has no node in the tree are skipped, and checkNodes is called
            // only with a non-empty list.
            TreeNode node = nodeMap.get(String.valueOf(row.getLong(idField)));
            if (node != null) {
                checked.add(node);
            }
        }
        if (!checked.isEmpty()) {
            treeView.checkNodes(checked);
        }
    }

    /**
     * 树中勾选的视图中分录还没有的，依次加为分录行
     */
    public static void addShowColumn(IFormView view, TreeView treeView, String entryKey) {
        // Each selected node is a map read for its id and text.
        List<Map<String, Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();
        if (selectedNodes.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "ApproveSettingHelper_6", "swc-hsas-business", new Object[0]));
            return;
        }
        String[] fields = schemeFields(entryKey);
        // Seeded with the ids already in the entry, so a view is added at most once; Set.add
        // returning false also drops an id selected twice.
        Set<String> existing = new HashSet<>(16);
        for (DynamicObject row : view.getModel().getEntryEntity(entryKey)) {
            existing.add(String.valueOf(row.getLong(fields[1])));
        }
        TableValueSetter setter = new TableValueSetter(fields[0], fields[1]);
        for (Map<String, Object> node : selectedNodes) {
            String id = String.valueOf(node.get("id"));
            if (existing.add(id)) {
                // Node ids must be numeric strings, as Long.valueOf throws otherwise; values
                // follow the setter's name-then-id column order.
                setter.addRow(node.get("text"), Long.valueOf(id));
            }
        }
        // The model and view are touched only if at least one new row was collected.
        if (setter.getCount() > 0) {
            ((AbstractFormDataModel) view.getModel()).batchCreateNewEntryRow(entryKey, setter);
            view.updateView(entryKey);
        }
    }

    /**
     * 取消勾选要删除的分录行对应的树节点
     */
    public static void removeShowColumn(TreeView treeView, List<DynamicObject> rows, String entryKey) {
        String idField = schemeFields(entryKey)[1];
        // Only the tree nodes are unchecked; the rows themselves are not removed from the entry
        // here.
        List<String> nodeIds = rows.stream().map(row -> String.valueOf(row.getLong(idField))).collect(Collectors.toList());
        treeView.uncheckNodes(nodeIds);
    }

    /**
     * 选中的分录行置顶
     */
    public static void moveEntryTop(IFormView view, DynamicObjectCollection rows, String entryKey) {
        moveEntry(view, rows, entryKey, true);
    }

    /**
     * 选中的分录行置底
     */
    public static void moveEntryDown(IFormView view, DynamicObjectCollection rows, String entryKey) {
        moveEntry(view, rows, entryKey, false);
    }

    private static void moveEntry(IFormView view, DynamicObjectCollection rows, String entryKey, boolean top) {
        EntryGrid grid = view.getControl(entryKey);
        // Grid indices are matched against positions in rows, so rows must be the same entry in
        // grid order; indices beyond the row count are ignored.
        int[] selectRows = grid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "ApproveSettingHelper_6", "swc-hsas-business", new Object[0]));
            return;
        }
        Set<Integer> selected = new HashSet<>(16);
        for (int row : selectRows) {
            selected.add(row);
        }
        List<DynamicObject> moved = new ArrayList<>(10);
        List<DynamicObject> others = new ArrayList<>(10);
        // Splits rows into selected and unselected lists, each keeping its original relative
        // order.
        for (int i = 0; i < rows.size(); i++) {
            (selected.contains(i) ? moved : others).add(rows.get(i));
        }
        rows.clear();
        // With five rows and rows 1 and 3 selected, top gives 1,3,0,2,4 and bottom gives
        // 0,2,4,1,3.
        rows.addAll(top ? moved : others);
        rows.addAll(top ? others : moved);
        // seq is renumbered from 1 so it matches the new positions; the view is not refreshed
        // here.
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /**
     * 新增审批视图分录的字段（与 addCardClose 的取值顺序一致，最后两列为新分录 id 与其 boid）
     */
    public static TableValueSetter createApproveSchemeTableSetter() {
        // These twelve column names fix the order in which addRow values must be passed.
        return new TableValueSetter("schemename", "referreport", "reportscheme", "approvepaydetail", "isdisplaytotal",
            "sumtype", "referreportname", "reportschemename", "isdisplayzeroitem", "isdisplayemptyitem", "id", "entryboid3");
    }

    /**
     * Appends name and entry-id columns for approver special-rule rows to the given setter and
     * returns the same instance.
     */
    public static TableValueSetter createApvSpecialEntryTableSetter(TableValueSetter setter) {
        setter.addField("apvspecialschename");
        setter.addField("apvspecialschentry");
        return setter;
    }

    /**
     * 同上，另带视图的 boid
     */
    public static TableValueSetter createApvSpecialEntryTableSetter2(TableValueSetter setter) {
        createApvSpecialEntryTableSetter(setter).addField("apvspecialschentryboid");
        return setter;
    }

    /**
     * Appends name and entry-id columns for agent special-rule rows; the boid variant below adds
     * the boid column after them.
     */
    public static TableValueSetter createAgeSpecialEntryTableSetter(TableValueSetter setter) {
        setter.addField("agespecialschename");
        setter.addField("agespecialschentry");
        return setter;
    }

    public static TableValueSetter createAgeSpecialEntryTableSetter2(TableValueSetter setter) {
        createAgeSpecialEntryTableSetter(setter).addField("agespecialschentryboid");
        return setter;
    }

    public static TableValueSetter createSpecialEntryTableSetter(TableValueSetter setter) {
        // Appends the five special-rule columns in this order, which addRow values must follow.
        for (String field : new String[] {"conditiontxt", "condition", "approveschemeset", "agentschemeset", "issame"}) {
            setter.addField(field);
        }
        return setter;
    }

    /**
     * 新模板的默认概览字段：系统预置的人数、总薪资、净薪资
     */
    public static void setDefaultApproveSettingView(ApproveSettingDTO pageData) {
        // Three rows are appended to whatever rows pageData already holds, with display texts
        // resolved from resources at call time.
        pageData.getOverviewRows().add(new ApproveSettingDTO.OverviewRow(
            ResManager.loadKDString("人数", "ApproveSettingHelper_7", "swc-hsas-business"),
            ResManager.loadKDString("工号", "CalApproveBillTplEdit_16", "swc-hsas-formplugin"), "text", "1", "1"));
        pageData.getOverviewRows().add(new ApproveSettingDTO.OverviewRow(
            ResManager.loadKDString("总薪资", "CalApproveBillTplEdit_26", "swc-hsas-formplugin"),
            ResManager.loadKDString("总薪资", "CalApproveBillTplEdit_26", "swc-hsas-formplugin"), "amount", "2", "1"));
        pageData.getOverviewRows().add(new ApproveSettingDTO.OverviewRow(
            ResManager.loadKDString("净薪资", "CalApproveBillTplEdit_27", "swc-hsas-formplugin"),
            ResManager.loadKDString("净薪资", "CalApproveBillTplEdit_27", "swc-hsas-formplugin"), "amount", "2", "1"));
    }

    /**
     * 概览设置写入概览分录（原有行清空）
     */
    public static void setDataFromObject(AbstractFormDataModel model, ApproveSettingDTO pageData) {
        // Column order matches the addRow arguments below; every row is written as enabled
        // whatever the DTO holds.
        TableValueSetter setter = new TableValueSetter("isenable", "displayname", "fieldvalue", "fieldtype", "valuetype", "datasource");
        for (ApproveSettingDTO.OverviewRow row : pageData.getOverviewRows()) {
            setter.addRow(Boolean.TRUE, row.getDisplayName(), row.getFieldValue(), row.getFieldType(), row.getValueType(), row.getDataSource());
        }
        model.beginInit();
        // Existing overview rows are deleted first, so the entry ends up holding exactly the DTO's
        // rows.
        model.deleteEntryData("overviewentryentity");
        model.batchCreateNewEntryRow("overviewentryentity", setter);
        model.endInit();
    }

    /**
     * 复制后审批视图分录换了新 id：默认规则和特殊规则的视图按 boid 重新指向新分录
     */
    public static void assembleData(DynamicObject dataEntity) {
        Map<Long, Long> boIdMap = new HashMap<>(16);
        // Maps each view's boid to its current entry id; with duplicate boids the later entry
        // wins.
        for (DynamicObject scheme : dataEntity.getDynamicObjectCollection("schemeentryentity")) {
            boIdMap.put(scheme.getLong("entryboid3"), scheme.getLong("id"));
        }
        relink(dataEntity.getDynamicObjectCollection("defaultruleentity"), "defaultruleentity", boIdMap);
        for (DynamicObject special : dataEntity.getDynamicObjectCollection("specialentryentity")) {
            relink(special.getDynamicObjectCollection("approvespecialruleentity"), "approvespecialruleentity", boIdMap);
            relink(special.getDynamicObjectCollection("agentspecialruleentity"), "agentspecialruleentity", boIdMap);
        }
    }

    private static void relink(DynamicObjectCollection rows, String entryKey, Map<Long, Long> boIdMap) {
        String[] fields = schemeFields(entryKey);
        for (DynamicObject row : rows) {
            // Rows whose boid matches no view entry keep their old entry id.
            Long schemeId = boIdMap.get(row.getLong(fields[2]));
            if (schemeId != null) {
                row.set(fields[1], schemeId);
            }
        }
    }

    /**
     * 特殊规则各行的审批人视图、代办人视图文本按其明细重写
     */
    public static void initSpecialEntity(IFormView view, DynamicObjectCollection specialEntry) {
        for (DynamicObject special : specialEntry) {
            StringJoiner apv = new StringJoiner("；");
            special.getDynamicObjectCollection("approvespecialruleentity").forEach(row -> apv.add(row.getString("apvspecialschename")));
            StringJoiner age = new StringJoiner("；");
            special.getDynamicObjectCollection("agentspecialruleentity").forEach(row -> age.add(row.getString("agespecialschename")));
            special.set("approveschemeset", apv.toString());
            // An empty agent list means agents follow the approvers: the text becomes the "same as
            // approver" label and issame is set to true.
            special.set("agentschemeset", age.length() == 0
                ? ResManager.loadKDString("与审批人一致", "CalApproveBillTplEdit_24", "swc-hsas-formplugin") : age.toString());
            special.set("issame", age.length() == 0);
        }
        // Refreshes the special-rule grid after its text fields change.
        view.updateView("specialentryentity");
    }

    /**
     * 审批单特殊规则可用的条件字段（查询实体 hsas_approvespclrlquery 的字段）-> 名称
     */
    public static Map<String, String> getApproveBillTplSpRuleMap() {
        Map<String, String> fieldNameMap = new LinkedHashMap<>(8);
        fieldNameMap.put("adminorg.name", ResManager.loadKDString("行政组织", "ApproveSettingHelper_3", "swc-hsas-business"));
        fieldNameMap.put("position.name", ResManager.loadKDString("岗位", "ApproveSettingHelper_4", "swc-hsas-business"));
        fieldNameMap.put("hrpi_empjobrel.name", ResManager.loadKDString("任职经历", "ApproveSettingHelper_8", "swc-hsas-business"));
        fieldNameMap.put("hrpi_empjobrel.joblevel.name", ResManager.loadKDString("职级", "ApproveSettingHelper_9", "swc-hsas-business"));
        fieldNameMap.put("hrpi_empjobrel.jobgrade.name", ResManager.loadKDString("职等", "ApproveSettingHelper_10", "swc-hsas-business"));
        return fieldNameMap;
    }

    /**
     * 组织可选的取值字段：名称 -> “字段类型-查询字段”。薪酬项目为 item_项目id，人员与档案字段为 other_字段
     */
    public static Map<String, String> setFieldMap(long orgId) {
        Map<String, String> fieldMap = new HashMap<>(16);
        // try-with-resources closes the DataSet after reading; getSalaryItem aliases the storage
        // type as datatype.storagetype so this getString finds it.
        try (DataSet items = ApproveSettingService.getSalaryItem(orgId)) {
            for (Row row : items) {
                String type = row.getString("datatype.storagetype");
                // The value is storage type, a dash, then item_ and the id, with text when the
                // type is empty; item 1001 of type amount becomes amount-item_1001. Items with the
                // same name overwrite each other.
                fieldMap.put(row.getString("name"), (type == null || type.isEmpty() ? "text" : type) + "-item_" + row.getLong("id"));
            }
        }
        // The fixed entries are put after the items, so they replace any salary item with the same
        // display name; HashMap keeps no order.
        fieldMap.put(ResManager.loadKDString("工号", "CalApproveBillTplEdit_16", "swc-hsas-formplugin"), "text-other_empnumber");
        fieldMap.put(ResManager.loadKDString("姓名", "CalApproveBillTplEdit_17", "swc-hsas-formplugin"), "text-other_name");
        fieldMap.put(ResManager.loadKDString("档案编号", "CalApproveBillTplEdit_19", "swc-hsas-formplugin"), "text-other_salaryfile.number");
        return fieldMap;
    }

    /**
     * 字段提示：成功时清除该字段的提示，失败时显示 message
     */
    public static FieldTip showValidateTip(boolean success, String message, String fieldKey) {
        // Success gives an Info tip with empty text, clearing the field's tip; failure shows
        // message at Error level.
        FieldTip fieldTip = new FieldTip(success ? FieldTip.FieldTipsLevel.Info : FieldTip.FieldTipsLevel.Error,
            FieldTip.FieldTipsTypes.others, fieldKey, success ? "" : message);
        fieldTip.setSuccess(success);
        return fieldTip;
    }

    /**
     * 关闭前的更改提示：确认后（continue_close）不保存直接退出
     */
    public static void showChangeForm(IFormView view, IFormPlugin plugin) {
        // Choosing Yes fires the plugin's confirm callback under the id continue_close, where the
        // plugin handles the exit.
        view.showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "ApproveSettingHelper_11", "swc-hsas-business", new Object[0]),
            MessageBoxOptions.YesNo, new ConfirmCallBackListener("continue_close", plugin));
    }

    /**
     * 向导完成后切换为模板的编辑界面
     */
    public static void showEditView(IFormView view) {
        // Hides the wizard parts and shows the main toolbar.
        view.setVisible(Boolean.FALSE, "tpassistant", "wizardap");
        view.setVisible(Boolean.TRUE, "tbmain");
    }
}
