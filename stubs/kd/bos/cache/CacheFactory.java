// Stand-in for the host platform's class of this name: hands out the caches, here the temporary-file cache.
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    private static final java.util.Map<String, DistributeSessionlessCache> DISTRIBUTE = new java.util.concurrent.ConcurrentHashMap<>();

    /** The distributed cache of that name (one per name). */
    public DistributeSessionlessCache getDistributeSessionlessCache(String name, DistributeCacheHAPolicy policy) {
        return DISTRIBUTE.computeIfAbsent(name, DistributeSessionlessCache::new);
    }
}
