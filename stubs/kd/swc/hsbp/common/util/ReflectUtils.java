// Stand-in for the host platform's class of this name: reads a field of an object by reflection,
// looking through its superclasses.
package kd.swc.hsbp.common.util;

import java.lang.reflect.Field;

public class ReflectUtils {
    @SuppressWarnings("unchecked")
    public static <T> T getFieldValue(String fieldName, Object target) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return (T) field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(fieldName, e);
            }
        }
        return null;
    }
}
