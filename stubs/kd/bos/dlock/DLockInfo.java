// Stand-in for the host platform's class of this name: who holds a distributed lock.
package kd.bos.dlock;

public class DLockInfo {
    private final String key;

    public DLockInfo(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
