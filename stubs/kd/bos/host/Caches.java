// Stand-in for the host platform's distributed app cache: regions of keys kept in memory,
// values kept as they were put.
package kd.bos.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Caches {
    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();

    private Caches() {
    }

    public static Map<String, Object> region(String name) {
        return REGIONS.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    static void clear() {
        REGIONS.clear();
    }
}
