// Stand-in for the host platform's class of this name: distributed locks, the in-memory mutexes
// (the runner's lock verb takes one).
package kd.bos.dlock;

import kd.bos.host.Mutexes;

public class DLock {
    /** The holder of a lock, or null when nobody holds it. */
    public static DLockInfo getLockInfo(String key) {
        return Mutexes.isLocked(key) ? new DLockInfo(key) : null;
    }
}
