// Stand-in for the host platform's class of this name: a distributed cache of named regions, kept in memory; removals are printed.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.host.Host;

public class DistributeSessionlessCache {
    private final String name;
    private final Map<String, Map<String, String>> regions = new ConcurrentHashMap<>();

    public DistributeSessionlessCache(String name) {
        this.name = name;
    }

    public void put(String type, String key, String value) {
        regions.computeIfAbsent(type, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    public void remove(String type, String key) {
        Map<String, String> region = regions.get(type);
        String removed = region == null ? null : region.remove(key);
        Host.print("cache", name + " " + type + " " + key + (removed == null ? " (none)" : "") + " removed");
    }
}
