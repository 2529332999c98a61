// Stand-in for the host platform's class of this name: the feature flags of a field (import, export, copy ...), all on.
package kd.bos.entity;

public class Features {
    private final long value = 0xFFL;

    public long getValue() {
        return value;
    }
}
