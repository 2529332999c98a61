/*
 * Supplies the item entities a salary report can draw on and turns their rows into report column
 * nodes. getItemEntityToFieldMap fixes the entity list and its order. queryItemMap walks that list
 * to load each entity's rows. buildStatisticstagNodes turns one loaded entry into child columns
 * under a first-level node the caller has already built.
 */
package kd.swc.hsas.business.salaryrpt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.SalaryRptItemTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;

/**
 * 薪酬报表可选项目：按项目实体查询项目，构建项目树节点
 */
public class SalaryRptItemService {

    /**
     * 项目实体 -> 报表结果中的项目字段（顺序即项目树一级节点顺序）
     */
    public static Map<String, String> getItemEntityToFieldMap() {
        // A new map is built on every call, so callers may change it; LinkedHashMap keeps the six
        // entities in the order they are put here.
        Map<String, String> map = new LinkedHashMap<>(8);
        map.put("hsbs_salaryitem", "salaryitem");
        map.put("hsbs_fetchitem", "fetchitem");
        map.put("hsbs_supportitem", "supportitem");
        map.put("hsbs_bizitem", "bizitem");
        map.put("hsbs_attbizitem", "attbizitem");
        map.put("hsbs_statisticstag", "statisticstag");
        return map;
    }

    /**
     * 项目的分组字段（无分组为空）
     */
    public static String getItemGroupFieldCode(String entityCode) {
        // Only three entities group their items; a null entityCode throws NullPointerException at
        // this switch.
        switch (entityCode) {
            case "hsbs_salaryitem":
                return "salaryitemtype";
            case "hsbs_bizitem":
                return "bizitemgroup";
            case "hsbs_attbizitem":
                return "attitemtype";
            default:
                return "";
        }
    }

    /**
     * 报表可选的项目，按项目实体分组；报表未知时返回null
     */
    public static Map<String, DynamicObjectCollection> queryItemMap(String rptEntity) {
        if (rptEntity == null) {
            return null;
        }
        Map<String, DynamicObjectCollection> itemMap = new LinkedHashMap<>(8);
        for (String entityCode : getItemEntityToFieldMap().keySet()) {
            // An empty QFilter array loads every row of the entity with no condition. Entities
            // with no rows are left out, so the result keys are a subset of the entity map, in the
            // same order.
            DynamicObject[] items = new SWCDataServiceHelper(entityCode).query(new QFilter[0]);
            if (items.length == 0) {
                continue;
            }
            DynamicObjectCollection coll = new DynamicObjectCollection();
            for (DynamicObject item : items) {
                coll.add(item);
            }
            itemMap.put(entityCode, coll);
        }
        return itemMap;
    }

    /**
     * 统计标签直接挂在统计标签一级节点下
     */
    public static void buildStatisticstagNodes(Map<String, RptDisplayColumnEntity> firstNodeMap,
        Map.Entry<String, DynamicObjectCollection> itemEntry, int defaultColWidth) {
        // firstNodeMap must already hold a node for this entity code, and that node's children
        // list must accept additions; otherwise this method throws.
        RptDisplayColumnEntity tagNode = firstNodeMap.get(itemEntry.getKey());
        List<RptDisplayColumnEntity> children = tagNode.getChildren();
        String pre = SalaryRptItemTypeEnum.getCodeByEntityCode(itemEntry.getKey()) + "_";
        for (DynamicObject tag : itemEntry.getValue()) {
            RptDisplayColumnEntity node = new RptDisplayColumnEntity();
            // The column key is the type code, an underscore and the tag id, so code X with id 42
            // gives "X_42"; the alias reuses the same key.
            node.setFieldValue(pre + tag.getLong("id"));
            node.setFieldName(tag.getString("name"));
            node.setAlignment("default");
            node.setColumnWidth(defaultColWidth);
            node.setFieldAlias(node.getFieldValue());
            children.add(node);
        }
    }
}
