// Stand-in for the host platform's class of this name: resolves the references of rows in one batch (rows of the store).
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class BusinessDataReader {
    /** Replaces each reference that only holds an id with the referenced row of the store. */
    public static void loadRefence(Object[] rows, DynamicObjectType type) {
        for (Object row : rows) {
            if (!(row instanceof DynamicObject)) {
                throw new IllegalArgumentException("not a data row: " + row);
            }
            DynamicObject data = (DynamicObject) row;
            for (String key : new java.util.ArrayList<>(data.getValueMap().keySet())) {
                Object value = data.get(key);
                if (value instanceof DynamicObject && ((DynamicObject) value).getPkValue() != null) {
                    String entity = Store.entityOfId(((DynamicObject) value).getPkValue());
                    DynamicObject ref = entity == null ? null : Store.get(entity, ((DynamicObject) value).getPkValue());
                    if (ref != null) {
                        data.set(key, ref);
                    }
                }
            }
        }
    }

    /** The row of the store with this primary key. */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.get(type.getName(), pk);
    }
}
