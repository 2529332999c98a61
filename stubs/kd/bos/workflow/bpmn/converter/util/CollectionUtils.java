// Stand-in for the host platform's class of this name: collection checks.
package kd.bos.workflow.bpmn.converter.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> items) {
        return !isEmpty(items);
    }
}
