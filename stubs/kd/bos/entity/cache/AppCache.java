// Stand-in for the host platform's class of this name: the app cache by region, kept in memory
// (kd.bos.host.Caches).
package kd.bos.entity.cache;

import java.util.Map;
import kd.bos.host.Caches;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class AppCache implements IAppCache {
    private final Map<String, Object> region;

    private AppCache(String name) {
        this.region = Caches.region(name);
    }

    public static IAppCache get(String name) {
        return new AppCache(name);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String key, Class<T> type) {
        return (T) region.get(key);
    }

    @Override
    public void put(String key, Object value) {
        region.put(key, value);
    }

    @Override
    public void remove(String key) {
        region.remove(key);
    }
}
