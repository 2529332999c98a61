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
        boolean taken = HELD.putIfAbsent(key, owner) == null;
        if (taken) {
            TAKEN_IN.put(key, request);
        }
        return taken;
    }

    public static boolean release(String key) {
        TAKEN_IN.remove(key);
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

    /** The request (one runner line) now running, and the request each held lock was taken in. */
    private static volatile long request;
    private static final Map<String, Long> TAKEN_IN = new ConcurrentHashMap<>();

    static void nextRequest() {
        request++;
    }

    /** True when the lock is held and was taken by the request now running. */
    public static boolean takenInThisRequest(String key) {
        Long in = TAKEN_IN.get(key);
        return in != null && in == request && HELD.containsKey(key);
    }

    /** The request (runner line) now running. */
    public static long currentRequest() {
        return request;
    }
}
