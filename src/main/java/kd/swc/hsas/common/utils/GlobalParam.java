/*
 * Keeps a separate map per thread, created on first use; remove drops the calling thread's map.
 */
package kd.swc.hsas.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程内的全局参数，页面销毁时清除
 */
public class GlobalParam {

    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    public static void remove() {
        PARAMS.remove();
    }
}
