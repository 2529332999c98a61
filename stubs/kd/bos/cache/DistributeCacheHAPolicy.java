// Stand-in for the host platform's class of this name: the availability policy of a distributed cache.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean ha;
    private final boolean readFromMaster;

    public DistributeCacheHAPolicy(boolean ha, boolean readFromMaster) {
        this.ha = ha;
        this.readFromMaster = readFromMaster;
    }
}
