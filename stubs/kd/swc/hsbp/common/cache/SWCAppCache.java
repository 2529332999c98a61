// Stand-in for the host platform's class of this name: the app cache, by region, kept in memory
// (kd.bos.host.Caches). A value is read back as put; a map or JSON text is converted to the asked type.
package kd.swc.hsbp.common.cache;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Caches;

public class SWCAppCache implements ISWCAppCache {
    private final Map<String, Object> region;

    private SWCAppCache(String name) {
        this.region = Caches.region(name);
    }

    public static ISWCAppCache get(String name) {
        return new SWCAppCache(name);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String key, Class<T> type) {
        Object value = region.get(key);
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        String text = value instanceof String ? (String) value : JSON.toJSONString(value);
        return JSON.parseObject(text, type);
    }

    @Override
    public void put(String key, Object value) {
        // putting null empties the key
        if (value == null) {
            region.remove(key);
            return;
        }
        region.put(key, value);
    }

    @Override
    public void remove(String key) {
        region.remove(key);
    }

    @Override
    public void clear() {
        region.clear();
    }

    @Override
    public void put(String key, Object value, int timeout) {
        put(key, value);
    }
}
