// Stand-in for the host platform's class of this name: switches the reference cache of loads on a thread; the store has none, so it only keeps the flag.
package kd.bos.orm.datamanager;

public class CachedLoadReferenceObjectManager {
    private static final ThreadLocal<Boolean> DISABLED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Only stores the flag per thread; unlike the platform, no load here reads it.
     */
    public static void disableRefBasedataCache(boolean disable) {
        DISABLED.set(disable);
    }
}
