// Stand-in for the host platform's class of this name: JSON text to and from objects (fastjson).
package kd.bos.util;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static String toString(Object value) throws java.io.IOException {
        return JSON.toJSONString(value);
    }

    public static <T> T cast(String text, Class<T> type) throws java.io.IOException {
        return JSON.parseObject(text, type);
    }
}
