/*
 * Converts a value to Boolean, Long or String through its string form. A value already of the
 * target type is returned unchanged, and null or any other target type gives the default; the
 * two-argument overload uses null as that default.
 */
package kd.swc.hsas.business.bankoffer.vo;

/**
 * 基础数据值转换
 */
public class BaseDataConverter {

    /**
     * 转换为指定类型，为空或无法转换时返回默认值
     */
    public static Object convert(Object value, Class<?> type, Object defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (type.isInstance(value)) {
            return value;
        }
        if (type == Boolean.class) {
            // Any text other than "true", ignoring case, gives false.
            return Boolean.valueOf(String.valueOf(value));
        }
        if (type == Long.class) {
            // Non-numeric text makes Long.valueOf throw NumberFormatException, which is not
            // caught, so no default is returned in that case; "12" gives 12L.
            return Long.valueOf(String.valueOf(value));
        }
        if (type == String.class) {
            return String.valueOf(value);
        }
        return defaultValue;
    }

    /**
     * 转换为指定类型，为空或无法转换时返回null
     */
    public static Object convert(Object value, Class<?> type) {
        return convert(value, type, null);
    }
}
