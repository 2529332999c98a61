// Stand-in for the host platform's class of this name: null and empty checks.
package kd.swc.hsbp.common.util;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class SWCObjectUtils {
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(value) == 0;
        }
        return false;
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Two data entities are equal when both are absent, or both have the same primary key. */
    public static boolean equals(kd.bos.dataentity.entity.DynamicObject a, kd.bos.dataentity.entity.DynamicObject b) {
        if (a == null || b == null) {
            return a == b;
        }
        return Objects.equals(String.valueOf(a.getPkValue()), String.valueOf(b.getPkValue()));
    }
}
