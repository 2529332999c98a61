// Stand-in for the host platform's class of this name: copies the values of one data object onto another.
package kd.hr.hbp.common.util;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class HRDynamicObjectUtils {

    /** copies every value of source onto target except its id; entries row by row */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> value : source.getValueMap().entrySet()) {
            if ("id".equals(value.getKey())) {
                continue;
            }
            if (value.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(value.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value.getValue()) {
                    copy(row, rows.addNew());
                }
            } else {
                target.set(value.getKey(), value.getValue());
            }
        }
    }
}
