// Stand-in for the host platform's class of this name: collection checks.
package kd.bos.orm.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> items) {
        return !isEmpty(items);
    }

    public static boolean isNotEmpty(Map<?, ?> items) {
        return !isEmpty(items);
    }

    public static <T> Collection<T> subtract(Collection<T> a, Collection<T> b) {
        Collection<T> result = new ArrayList<>(a);
        result.removeAll(b);
        return result;
    }

    public static <T> Collection<T> intersection(Collection<T> a, Collection<T> b) {
        Collection<T> result = new ArrayList<>(a);
        result.retainAll(b);
        return result;
    }
}
