// Stand-in for the host platform's class of this name: reads back a row that was written as JSON, by its id
// from the store.
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class DynamicObjectJsonSerializer {
    public static DynamicObject parseDynamicObjectJson(String json, String entity) {
        JSONObject object = json == null || json.isEmpty() ? null : JSON.parseObject(json);
        Object id = object == null ? null : object.containsKey("pkValue") ? object.get("pkValue") : object.get("id");
        return id == null ? null : Store.get(entity, id);
    }
}
