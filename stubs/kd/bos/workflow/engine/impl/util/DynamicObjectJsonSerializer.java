// Stand-in for the host platform's class of this name: a row as JSON-ready values (references as
// their ids, entries left out).
package kd.bos.workflow.engine.impl.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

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
}
