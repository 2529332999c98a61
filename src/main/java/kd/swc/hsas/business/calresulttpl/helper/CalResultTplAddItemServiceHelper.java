/*
 * Loads result templates for a payroll group and the item catalog offered when adding items to a
 * template. getAllItemData calls one shared loader per item kind, each under its own key in
 * insertion order: fetch items, salary items, business items, support items and, on request,
 * accumulators. The loader keeps only enabled rows with status C that pass the org base-data
 * filter. It maps each row by name to plain values, adding group number and name for kinds that
 * have a group field.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 计算结果模板；结果模板选择项目：组织可用的已审核可用项目
 */
public class CalResultTplAddItemServiceHelper {

    /**
     * 核算组使用的计算结果模板
     */
    public DynamicObjectCollection getCalResultTpl(long payRollGroupId) {
        // Copies the query rows into a new collection; an empty result gives an empty collection.
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject tpl : new SWCDataServiceHelper("hsas_calresulttpl")
                .query(new QFilter[] {new QFilter("payrollgroups.fbasedataid.id", "=", payRollGroupId)})) {
            result.add(tpl);
        }
        return result;
    }

    /**
     * 项目类别键 -> 项目名称 -> 项目（id、number、name、uniquecode 及分组编码、名称）
     */
    public Map<String, Map<String, Map<String, Object>>> getAllItemData(long orgId, boolean needAccItem) {
        Map<String, Map<String, Map<String, Object>>> dataMap = new LinkedHashMap<>(8);
        dataMap.put("ftitemkey", items("hsbs_fetchitem", "FT", orgId, "itemgroup", "ftItemGroupNumber", "ftItemGroupName"));
        dataMap.put("salaryitemkey",
            items("hsbs_salaryitem", "SL", orgId, "salaryitemtype", "salaryitemtype_number", "salaryitemtype_name"));
        dataMap.put("bsitemkey", items("hsbs_bizitem", "BS", orgId, "biztype", "bizTypeNumber", "bizTypeName"));
        // Support items and accumulators have no group field, so their maps hold only id, number,
        // name and uniquecode.
        dataMap.put("spitemkey", items("hsbs_supportitem", "SP", orgId, null, null, null));
        if (needAccItem) {
            dataMap.put("ackey", items("hsas_accumulator", "AC", orgId, null, null, null));
        }
        return dataMap;
    }

    private Map<String, Map<String, Object>> items(String entity, String prefix, long orgId, String groupField,
        String groupNumberKey, String groupNameKey) {
        QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C"));
        filter.and(SWCPermissionServiceHelper.getBaseDataFilter(entity, orgId));
        Map<String, Map<String, Object>> items = new LinkedHashMap<>(16);
        // The group field is selected only when one is given, because each entity names its group
        // field differently.
        String selectFields = groupField == null ? "id,number,name,uniquecode" : "id,number,name,uniquecode," + groupField;
        for (DynamicObject row : new SWCDataServiceHelper(entity).query(selectFields, new QFilter[] {filter})) {
            Map<String, Object> item = new LinkedHashMap<>(8);
            item.put("id", row.getLong("id"));
            item.put("number", row.getString("number"));
            item.put("name", row.getString("name"));
            String uniqueCode = row.getString("uniquecode");
            // An empty unique code is built from the kind prefix and the number; for example, a
            // salary item numbered 001 with no code becomes SL_001.
            item.put("uniquecode", uniqueCode == null || uniqueCode.isEmpty() ? prefix + "_" + row.getString("number") : uniqueCode);
            if (groupField != null) {
                DynamicObject group = row.getDynamicObject(groupField);
                item.put(groupNumberKey, group == null ? "" : group.getString("number"));
                item.put(groupNameKey, group == null ? "" : group.getString("name"));
            }
            // Keyed by name, so of several rows sharing a name only the last one read is kept.
            items.put(row.getString("name"), item);
        }
        return items;
    }
}
