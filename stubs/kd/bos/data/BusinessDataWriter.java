// Stand-in for the host platform's class of this name: saves rows into the store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class BusinessDataWriter {
    public static void save(DynamicObjectType type, Object[] rows) {
        for (Object row : rows) {
            Store.save(type.getName(), (DynamicObject) row);
        }
    }
}
