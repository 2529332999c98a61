// Stand-in for the host platform's class of this name: JSON text to and from objects (fastjson).
package kd.swc.hsbp.common.util;

import com.alibaba.fastjson.JSON;

public class SWCJSONUtils {
    public static String toString(Object value) throws java.io.IOException {
        return JSON.toJSONString(value);
    }

    public static <T> T cast(String text, Class<T> type) throws java.io.IOException {
        return JSON.parseObject(text, type);
    }

    /** As cast; the flag asks to ignore unknown properties, which fastjson does anyway. */
    public static <T> T cast(String text, Class<T> type, boolean ignoreUnknown) throws java.io.IOException {
        return cast(text, type);
    }

    /** A JSON array as a list of the element class. */
    @SuppressWarnings("unchecked")
    public static <T> T cast(String text, Class<?> listType, Class<?> elementType) throws java.io.IOException {
        return (T) JSON.parseArray(text, elementType);
    }
}
