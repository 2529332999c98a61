/*
 * Reads salary item definitions and calculated item values from the data service into nested maps
 * keyed by id. getCalItemMap returns display metadata for each item. getCalResult follows each
 * calc person's calresultid to its result table and keeps only the unsplit rows of the requested
 * items. The two methods share no state and can be called in any order.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算结果查询：薪酬项目定义及核算名单的项目结果值（核算结果 hsas_caltable 中不分段的行）
 */
public class CalResultQueryHelper {

    /**
     * 项目定义：项目id -> name、showType（数据类型的显示类型）、scale（精度）
     */
    public Map<Long, Map<String, Object>> getCalItemMap(String itemType, List<Long> itemIds) {
        Map<Long, Map<String, Object>> itemMap = new HashMap<>(itemIds.size());
        // Ids with no matching hsas_salaryitem record get no key in the returned map.
        for (DynamicObject item : new SWCDataServiceHelper("hsbs_salaryitem").query("id,name,datatype,scale",
            new QFilter[] {new QFilter("id", "in", itemIds)})) {
            Map<String, Object> info = new HashMap<>(4);
            info.put("name", item.getString("name"));
            info.put("showType", item.getString("datatype.showtype"));
            info.put("scale", item.getInt("scale"));
            itemMap.put(item.getLong("id"), info);
        }
        return itemMap;
    }

    /**
     * 核算结果值：核算名单id -> (项目id -> 值)，金额取计算金额，其余取文本值
     */
    public Map<Long, Map<Long, Object>> getCalResult(List<Long> calPersonIds, String itemType, List<Long> itemIds) {
        Map<Long, Map<Long, Object>> result = new HashMap<>(calPersonIds.size());
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        for (DynamicObject calPerson : new SWCDataServiceHelper("hsas_calperson").queryOriginalArray("id,calresultid",
            new QFilter[] {new QFilter("id", "in", calPersonIds)})) {
            Map<Long, Object> values = new HashMap<>(16);
            // One query runs per person, so the number of queries grows with the size of
            // calPersonIds.
            DynamicObject calTable = calTableHelper.queryOne("id,hsas_caltableentry", calPerson.getLong("calresultid"));
            if (calTable != null) {
                for (DynamicObject entry : calTable.getDynamicObjectCollection("hsas_caltableentry")) {
                    Long itemId = entry.getLong("salaryitem.id");
                    // Only rows with slprorationindex 0 (the unsplit rows) are kept; if two such
                    // rows exist for one item, the later one overwrites the earlier.
                    if (entry.getInt("slprorationindex") == 0 && itemIds.contains(itemId)) {
                        // A non-null amount wins, so calamountvalue 12.50 yields BigDecimal 12.50
                        // even when text is set; otherwise caltextvalue is used, which may itself
                        // be null.
                        Object amount = entry.get("calamountvalue") == null ? null : entry.getBigDecimal("calamountvalue");
                        values.put(itemId, amount != null ? amount : entry.get("caltextvalue"));
                    }
                }
            }
            // A person whose result table is not found still gets an empty map rather than no
            // entry.
            result.put(calPerson.getLong("id"), values);
        }
        return result;
    }
}
