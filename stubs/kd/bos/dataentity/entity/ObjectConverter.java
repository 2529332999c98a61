// Stand-in for the host platform's class of this name: converts a value to another type.
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.util.TypeUtils;

public class ObjectConverter {
    public static Object convert(Object value, Class<?> type, boolean ignoreError) {
        try {
            return TypeUtils.castToJavaBean(value, type);
        } catch (RuntimeException e) {
            if (ignoreError) {
                return null;
            }
            throw e;
        }
    }
}
