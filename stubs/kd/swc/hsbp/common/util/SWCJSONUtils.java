// Stand-in for the host platform's class of this name: JSON text of objects (data rows as their
// values, dates as milliseconds) and back.
package kd.swc.hsbp.common.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.DynamicObject;

public class SWCJSONUtils {
    private static final ValueFilter ROWS = (object, name, value) ->
        value instanceof DynamicObject ? ((DynamicObject) value).getValueMap() : value;

    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value, new SerializeFilter[] {ROWS});
    }

    public static <T> T cast(String text, Class<T> type) throws IOException {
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

    /** A JSON object as a map (insertion order kept). */
    public static java.util.Map<String, Object> jsonToMap(String text) {
        return text == null ? new java.util.LinkedHashMap<>() : JSON.parseObject(text, java.util.LinkedHashMap.class);
    }
}
