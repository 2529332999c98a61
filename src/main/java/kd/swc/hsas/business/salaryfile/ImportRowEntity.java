package kd.swc.hsas.business.salaryfile;

import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入的一行（一张单据）：文件中的行号范围、读到的数据，以及由它组装、查到的数据对象
 */
public class ImportRowEntity {

    private final int rowIndex;

    private final int endRowIndex;

    private final JSONObject data;

    /** 数据对象：按实体标识放组装出的对象，按薪资档案编码放库中已有的对象（更新导入） */
    private final Map<String, DynamicObject> entityDyobjs = new HashMap<>(4);

    private final Map<String, Object> storeMap = new HashMap<>(4);

    /** 导入时执行的操作，默认保存 */
    private String operation = "save";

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
        return entityDyobjs.get(key);
    }

    public void putEntityDyobj(String key, DynamicObject dyobj) {
        entityDyobjs.put(key, dyobj);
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
