/*
 * Supplies the salary summary report's display-scheme behaviour: it builds the tree of selectable
 * columns, caps summary dimensions, warns before saving and sends a message after a scheme is
 * deleted. The tree is the report's dimension groups followed by one "groupdata" node. Salary
 * items with storage type amount or num, plus the statistics-tag collection, go under groupdata.
 * Other items are appended to the first dimension group through an overridable hook. Adding
 * columns merges the new leaf dimensions with those already in the entryentity grid and refuses
 * more than 10 distinct field values.
 */
package kd.swc.hsas.formplugin.web.report;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.swc.hsas.business.approve.ApproveBillTplService;
import kd.swc.hsas.business.salaryrpt.SalaryRptItemService;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.business.report.RptDisplayService;
import kd.swc.hsbp.common.constants.RptDisplayConstants;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;
import kd.swc.hsbp.formplugin.report.AbstractRptDisplayPlugin;

/**
 * 薪酬汇总报表模板控制类
 */
public class SalarySummaryReportSchemeHandler extends SalaryReportSchemeBaseHandler implements RptDisplayConstants {

    /**
     * Stores the view, plugin and service in inherited fields; formView is read by the add, count
     * and save checks, and formPlugin receives the save confirmation callback.
     */
    public SalarySummaryReportSchemeHandler(IFormView formView, AbstractRptDisplayPlugin formPlugin,
        SalaryRptService salaryRptService) {
        this.formView = formView;
        this.formPlugin = formPlugin;
        this.salaryRptService = salaryRptService;
    }

    @Override
    public List<RptDisplayColumnEntity> getLeftTreeDataList() {
        return buildLeftTree();
    }

    @Override
    public Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rowData) {
        // The row's custom parameters, such as the isdimension flag set on tree nodes, are
        // returned as its extended field values.
        return rowData.getCustomParams();
    }

    @Override
    public boolean beforeAddColumns(List<RptDisplayColumnEntity> entities) {
        if (CollectionUtils.isEmpty(entities)) {
            return true;
        }

        // The set keys on field value, so a dimension that is both in the grid and being added
        // again counts once.
        Set<String> countSet = new HashSet<>();
        for (RptDisplayColumnEntity entity : entities) {
            // Only leaf entities flagged "1" count; a group node with children is skipped.
            // Example: 3 new leaves plus 8 grid dimensions, one shared, give 10 and pass, while
            // one more leaf gives 11 and fails.
            if ("1".equals(entity.getCustomParamValue("isdimension")) && CollectionUtils.isEmpty(entity.getChildren())) {
                countSet.add(entity.getFieldValue());
            }
        }
        // Fills countSet in place with the grid's current dimensions before the limit is checked.
        getIsDimensionCount(countSet);

        if (countSet.size() > 10) {
            formView.showTipNotification(String.format(Locale.ROOT,
                ResManager.loadKDString("最多存在%d个汇总维度。", "SalarySummaryReportSchemeHandler_0", "swc-hsas-formplugin",
                    new Object[0]),
                10));
            // Returning false cancels the whole add after the tip is shown.
            return false;
        }

        return true;
    }

    @Override
    public List<RptDisplayColumnEntity> getDefaultColumns() {
        return RptDisplayService.getFixColumns(this.getReportFormId());
    }

    /**
     * Returns nothing and adds every grid row whose isdimension is "1" to the caller's set; an
     * empty grid leaves the set unchanged.
     */
    private void getIsDimensionCount(Set<String> countSet) {
        DynamicObjectCollection entryEntity = this.formView.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }

        for (DynamicObject dynamicObject : entryEntity) {
            if ("1".equals(dynamicObject.getString("isdimension"))) {
                countSet.add(dynamicObject.getString("fieldvalue"));
            }
        }
    }

    // 构建可选维度树， 维度分组： 维度数据
    private List<RptDisplayColumnEntity> buildLeftTree() {
        // 维度节点树
        List<RptDisplayColumnEntity> treeList = new ArrayList<>();
        // 维度分组
        List<RptDisplayColumnEntity> groupDimNodes = RptDisplayService
            .getRptDisplayColumnEntity(getReportFormId());

        // 维度数据
        RptDisplayColumnEntity groupDataNode = this.assembleSammaryData(groupDimNodes.get(0));

        // assembleSammaryData has already appended the non-numeric item nodes to the first group.
        // That needs the group list to be non-empty, and the data node is placed after all groups.
        treeList.addAll(groupDimNodes);
        treeList.add(groupDataNode);
        return treeList;
    }

    // 组装维度数据
    private RptDisplayColumnEntity assembleSammaryData(RptDisplayColumnEntity groupDimNode) {
        // 获取用户具有权限的薪酬项目
        Map<String, DynamicObjectCollection> itemMap = SalaryRptItemService
            .queryItemMap(getReportPermEntityCode());
        // Linked maps keep itemMap's item-type order, which becomes the order of the tree nodes.
        Map<String, DynamicObjectCollection> numItemMap = Maps.newLinkedHashMapWithExpectedSize(16);
        Map<String, DynamicObjectCollection> noNumItemMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // A null itemMap leaves both maps empty, so groupdata gets no item children and no group
        // gains nodes.
        if (itemMap != null) {
            for (Map.Entry<String, DynamicObjectCollection> itemTypeEntry : itemMap.entrySet()) {
                DynamicObjectCollection itemColl = itemTypeEntry.getValue();

                if (CollectionUtils.isEmpty(itemColl)) {
                    continue;
                }
                // 统计口径作为指标
                if ("hsbs_statisticstag".equals(itemTypeEntry.getKey())) {
                    // The statistics-tag collection is added whole as numeric without checking
                    // data types, and it gets no entry in noNumItemMap.
                    numItemMap.put(itemTypeEntry.getKey(), itemColl);
                    continue;
                }

                String itemType = itemTypeEntry.getKey();
                // Both maps get an entry for every other non-empty type, even when all its items
                // fall on one side.
                DynamicObjectCollection numItemColl =
                    numItemMap.computeIfAbsent(itemType, itemKey -> new DynamicObjectCollection());
                DynamicObjectCollection noNumItemColl =
                    noNumItemMap.computeIfAbsent(itemType, itemKey -> new DynamicObjectCollection());
                for (DynamicObject itemDyn : itemColl) {
                    // 指标 ：薪酬项目中数字和金额
                    String dataType = itemDyn.getString("datatype.storagetype");
                    // An item without a storage type aborts the whole tree build with an exception
                    // naming that item.
                    if (StringUtils.isEmpty(dataType)) {
                        dataType = "";
                        throw new KDBizException(
                            "Item( " + itemDyn.getString("name") + ") datatype.storagetype can not null");
                    }
                    // Only "amount" and "num" count as numeric; any other storage type goes to the
                    // non-numeric side.
                    if (dataType.equals("amount") || dataType.equals("num")) {
                        numItemColl.add(itemDyn);
                    } else {
                        noNumItemColl.add(itemDyn);
                    }
                }
            }
        }
        // 添加非数字项目的节点， 子类可重写改方法定制项目节点。
        this.addNoNumItemNodes(groupDimNode, noNumItemMap);

        List<RptDisplayColumnEntity> numItemNodes = this.buildItemTreeNode(numItemMap, false);
        String salaryItemColumnRes = ResManager.loadKDString("汇总数据", "SalarySummaryReportSchemeHandler_7",
            "swc-hsas-formplugin", new Object[0]);
        RptDisplayColumnEntity salaryItemNode = new RptDisplayColumnEntity();
        // The fixed value "groupdata" identifies this node. Its isdimension "0" keeps it out of
        // the dimension count.
        salaryItemNode.setFieldValue("groupdata");
        salaryItemNode.setFieldName(salaryItemColumnRes);
        salaryItemNode.setChildren(numItemNodes);
        salaryItemNode.addCustomParam("isdimension", "0");
        // The node width comes from the report form's default column width.
        this.setDefaultFieldValue(salaryItemNode, RptDisplayService.getDefaultColWidth(getReportFormId()));
        return salaryItemNode;
    }

    /**
     * Changes the given group's child list in place, so that list must already exist; subclasses
     * can override this to place non-numeric items elsewhere.
     */
    protected void addNoNumItemNodes(RptDisplayColumnEntity groupDimNode, Map<String, DynamicObjectCollection> noNumItemMap) {
        groupDimNode.getChildren().addAll(this.buildItemTreeNode(noNumItemMap, true));
    }

    @Override
    public boolean beforeDoSaveOperation() {
        DynamicObject dataEntity = this.formView.getModel().getDataEntity();
        DynamicObjectCollection columns = dataEntity.getDynamicObjectCollection("entryentity");

        // Columns with alias empnumber or name trigger the warning.
        Set<String> tipColumns = Sets.newHashSet("empnumber", "name");
        StringBuilder msgBuilder = new StringBuilder();
        for (DynamicObject column : columns) {
            if (tipColumns.contains(column.getString("fieldalias"))) {
                // Each matching column's display name is wrapped in 【】 and joined, so two matches
                // give two bracketed names back to back.
                msgBuilder.append('【').append(column.getString("fieldname")).append('】');
            }
        }
        String msg = msgBuilder.toString();
        if (!StringUtils.isEmpty(msg)) {
            // The callback id and plugin mark where the user's answer is delivered. Returning
            // false stops this save, so any further save depends on that answer being handled.
            ConfirmCallBackListener listener = new ConfirmCallBackListener("CONFIRM_CALLBACK_SUMRPT_SAVE", formPlugin);
            msg = String
                .format(Locale.ROOT,
                    ResManager.loadKDString(
                        "显示方案中包含特殊维度%s可能导致汇总表维度拆分过细，影响查询性能，请谨慎使用，是否继续？",
                        "SalarySummaryReportSchemeHandler_9", "swc-hsas-formplugin", new Object[0]),
                    msg);
            this.formView.showConfirm(msg, MessageBoxOptions.YesNo, listener);
            return false;
        }

        return true;
    }

    @Override
    public String getReportFormId() {
        // This form id drives the fixed columns, the dimension groups and the default width used
        // above.
        return "hsas_salarysumrpt";
    }
    
    @Override
    public void afterDeleteDisplaySchema(String schemaId) {
        // The schema id must be a numeric string, since Long.parseLong throws
        // NumberFormatException otherwise.
        ApproveBillTplService.sendMsg(Long.parseLong(schemaId), "2");
    }
}
