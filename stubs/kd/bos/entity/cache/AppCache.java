// Stand-in for the host platform's class of this name: the app cache by region, kept in memory
// (kd.bos.host.Caches), the same store as the payroll layer's SWCAppCache.
package kd.bos.entity.cache;

import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class AppCache {
    public static IAppCache get(String region) {
        ISWCAppCache cache = SWCAppCache.get(region);
        return new IAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                return cache.get(key, type);
            }

            @Override
            public void put(String key, Object value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }
}
