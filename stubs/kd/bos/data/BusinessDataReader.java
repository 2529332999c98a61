// Stand-in for the host platform's class of this name: loads the references of rows from the store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
    /** The stand-in's rows keep their references as whole rows already; nothing is left to load. */
    public static void loadRefence(Object[] rows, DynamicObjectType type) {
        for (Object row : rows) {
            if (!(row instanceof DynamicObject)) {
                throw new IllegalArgumentException("not a data row: " + row);
            }
        }
    }
}
