// Stand-in for the host platform's mutex service: named locks held in memory.
package kd.bos.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Mutexes {
    private static final Map<String, String> HELD = new ConcurrentHashMap<>();

    private Mutexes() {
    }

    /** Takes the lock; false when another holds it. */
    public static boolean lock(String key, String owner) {
        return HELD.putIfAbsent(key, owner) == null;
    }

    public static boolean release(String key) {
        return HELD.remove(key) != null;
    }

    public static boolean isLocked(String key) {
        return HELD.containsKey(key);
    }

    static void clear() {
        HELD.clear();
    }

    /** Who holds the lock, null when free. */
    public static String owner(String key) {
        return HELD.get(key);
    }

    /** Who holds the lock, or null. */
    public static String holder(String key) {
        return HELD.get(key);
    }
}
