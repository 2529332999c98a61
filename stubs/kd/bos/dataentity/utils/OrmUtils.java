// Stand-in for the host platform's class of this name: copies of data entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    /** A shallow copy of the row: the same type and values (entries and references shared); the id cleared when asked. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (String name : source.getValueMap().keySet()) {
            copy.set(name, source.get(name));
        }
        if (clearPrimaryKeyValue) {
            copy.set("id", null);
        }
        return copy;
    }
}
