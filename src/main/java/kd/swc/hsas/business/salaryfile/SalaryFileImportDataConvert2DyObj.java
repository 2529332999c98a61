/*
 * Turns each imported row's JSON into a dynamic object of the main entity and stores it on the row
 * under the entity's name. assembleImportData calls fill once per row. fill walks the JSON keys
 * and converts each value by the kind of the matching property: entry values recurse into child
 * rows, ref and mulref values are resolved through findBaseData, and dates and decimals are
 * converted, while other values are stored directly. When no current row matches, findBaseData
 * returns a detached object that holds the imported keys, which validateImportData later detects
 * and reports.
 */
package kd.swc.hsas.business.salaryfile;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 导入数据转换：把每行导入数据（JSON）组装成实体的数据对象，放在行信息的实体标识下
 */
public class SalaryFileImportDataConvert2DyObj {

    /**
     * 组装导入数据；基础资料按 id、编码或名称匹配，匹配不到时保留导入的值（id 为空），由校验报错
     */
    public static void assembleImportData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos, ImportLogger logger) {
        for (ImportRowEntity rowInfo : rowInfos) {
            DynamicObject dyObj = new DynamicObject(mainEntityType);
            fill(mainEntityType, dyObj, rowInfo.getData());
            rowInfo.putEntityDyobj(mainEntityType.getName(), dyObj);
        }
    }

    /**
     * Recursive: for an entry property it calls itself with the entry's item type and a freshly
     * added child row, so nested entries at any depth are filled the same way.
     */
    private static void fill(DynamicObjectType type, DynamicObject dyObj, JSONObject data) {
        for (Map.Entry<String, Object> value : data.entrySet()) {
            DynamicProperty property = type.getProperty(value.getKey());
            // A key with no matching property gets an empty kind and falls through to the last
            // branch, where it is set under its raw key.
            String kind = property == null ? "" : property.getKind();
            Object input = value.getValue();
            // Null values are skipped, so the property keeps its default instead of being cleared.
            if (input == null) {
                continue;
            }
            if ("entry".equals(kind)) {
                DynamicObjectCollection rows = dyObj.getDynamicObjectCollection(value.getKey());
                // An entry value may be an array of rows or a single object. A single object is
                // wrapped into a one-element array, and any other value yields no child rows.
                JSONArray inputRows = input instanceof JSONArray ? (JSONArray) input : new JSONArray();
                if (input instanceof JSONObject) {
                    inputRows.add(input);
                }
                for (int i = 0; i < inputRows.size(); i++) {
                    fill(property.getItemType(), rows.addNew(), inputRows.getJSONObject(i));
                }
            } else if ("ref".equals(kind)) {
                dyObj.set(value.getKey(), findBaseData(property.getRefEntity(), input));
            } else if ("mulref".equals(kind)) {
                DynamicObjectCollection rows = dyObj.getDynamicObjectCollection(value.getKey());
                // A multi-select value is a comma-separated list of numbers, taken from the
                // object's number key or from the raw value; for example "A01, A02" becomes two
                // lookups, for A01 and A02, each trimmed and resolved separately.
                for (String number : String.valueOf(input instanceof JSONObject ? ((JSONObject) input).get("number") : input).split(",")) {
                    JSONObject ref = new JSONObject();
                    ref.put("number", number.trim());
                    rows.add(findBaseData(property.getRefEntity(), ref));
                }
            } else if ("date".equals(kind)) {
                dyObj.set(value.getKey(), TypeUtils.castToDate(input));
            } else if ("decimal".equals(kind)) {
                // The value is parsed through its string form, so a Double 12.5 becomes BigDecimal
                // 12.5 rather than its binary expansion; a non-numeric string throws
                // NumberFormatException.
                dyObj.set(value.getKey(), new BigDecimal(String.valueOf(input)));
            } else {
                // For plain fields, an object value contributes only its number key.
                dyObj.set(value.getKey(), input instanceof JSONObject ? ((JSONObject) input).get("number") : input);
            }
        }
    }

    private static DynamicObject findBaseData(String entityName, Object input) {
        // A scalar input is wrapped as {number: input}, so a plain cell value is matched against
        // the number field.
        JSONObject ref = input instanceof JSONObject ? (JSONObject) input : new JSONObject();
        if (!(input instanceof JSONObject)) {
            ref.put("number", String.valueOf(input));
        }
        // 按 id，否则按导入的第一个属性（编码、名称、工号……）匹配
        String key = ref.get("id") != null ? "id" : ref.keySet().iterator().next();
        // An entity counts as versioned when it has an iscurrentversion property, and then that
        // flag is fetched along with the id.
        boolean versioned = EntityMetadataCache.getDataEntityType(entityName).getProperty("iscurrentversion") != null;
        DynamicObject[] found = new SWCDataServiceHelper(entityName).query(versioned ? "id,iscurrentversion" : "id", new QFilter[] {new QFilter(key, "=", ref.get(key))});
        for (DynamicObject row : found) {
            // 多版本基础资料取当前版本
            Object current = versioned ? row.get("iscurrentversion") : null;
            // Rows of non-versioned entities have a null flag and are accepted at once. Versioned
            // rows pass when the flag is the string 1 or Boolean true, so the first current
            // version found is returned.
            if (current == null || "1".equals(String.valueOf(current)) || Boolean.TRUE.equals(current)) {
                return row;
            }
        }
        // No current match: a new object of the referenced type receives every imported key. Its
        // id stays 0 unless the input carried an id, and validateImportData treats id 0 as an
        // unmatched reference.
        DynamicObject unmatched = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        ref.forEach(unmatched::set);
        return unmatched;
    }
}
