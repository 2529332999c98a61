// Stand-in for the host platform's class of this name: JSON text to and from objects (fastjson).
package kd.bos.config.client.util;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static <T> T cast(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }

    public static String toString(Object value) throws java.io.IOException {
        return JSON.toJSONString(value);
    }
}
