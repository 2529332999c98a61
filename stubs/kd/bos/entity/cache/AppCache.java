// Stand-in for the host platform's class of this name: the app cache by region, kept in
// kd.bos.host.Caches; values are kept as they were put.
package kd.bos.entity.cache;

import java.util.Map;

import kd.bos.host.Caches;

public class AppCache {
    public static IAppCache get(String region) {
        Map<String, Object> values = Caches.region(region);
        return new IAppCache() {
            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(String key, Class<T> type) {
                return (T) values.get(key);
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        };
    }
}
