// Stand-in for the host platform's class of this name: a row as JSON-ready values (references as
// their ids, entries left out), and a row that was written as JSON read back by its id from the store.
package kd.bos.workflow.engine.impl.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;

public class DynamicObjectJsonSerializer {
    public static Map<String, Object> convertDynamicObjectToJson(DynamicObject row) {
        Map<String, Object> json = new LinkedHashMap<>();
        if (row == null) {
            return json;
        }
        for (Map.Entry<String, Object> value : row.getValueMap().entrySet()) {
            Object v = value.getValue();
            if (v instanceof DynamicObject) {
                json.put(value.getKey(), ((DynamicObject) v).getPkValue());
            } else if (!(v instanceof DynamicObjectCollection)) {
                json.put(value.getKey(), v);
            }
        }
        return json;
    }

    public static DynamicObject parseDynamicObjectJson(String json, String entity) {
        JSONObject object = json == null || json.isEmpty() ? null : JSON.parseObject(json);
        Object id = object == null ? null : object.containsKey("pkValue") ? object.get("pkValue") : object.get("id");
        return id == null ? null : Store.get(entity, id);
    }
}
