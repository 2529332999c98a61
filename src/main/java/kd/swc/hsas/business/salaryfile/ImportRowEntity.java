/*
 * Holds one import row: its start and end Excel row indexes, the raw JSON data, data objects
 * stored per key, arbitrary stored values and the chosen operation. Indexes and data are fixed at
 * construction, while the two maps and the operation are filled in as import code processes the
 * row.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入行信息：Excel行号范围、原始数据、按实体（或档案编码）存放的数据对象
 */
public class ImportRowEntity {

    private final int rowIndex;
    private final int endRowIndex;
    private final JSONObject data;
    /**
     * Keys are entity identifiers or file numbers; an unknown key reads as null.
     */
    private final Map<String, DynamicObject> entityDyobjMap = new HashMap<>(4);
    /**
     * Free-form values kept for later import steps; unknown keys read as null.
     */
    private final Map<String, Object> storeMap = new HashMap<>(4);
    /**
     * Null until setOperation is called.
     */
    private String operation;

    public ImportRowEntity(int rowIndex, int endRowIndex, JSONObject data) {
        this.rowIndex = rowIndex;
        this.endRowIndex = endRowIndex;
        this.data = data;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getEndRowIndex() {
        return endRowIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public DynamicObject getEntityDyobj(String key) {
        return entityDyobjMap.get(key);
    }

    public void putEntityDyobj(String key, DynamicObject dyobj) {
        entityDyobjMap.put(key, dyobj);
    }

    public Object getStoreValue(String key) {
        return storeMap.get(key);
    }

    public void putStoreMap(String key, Object value) {
        storeMap.put(key, value);
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
