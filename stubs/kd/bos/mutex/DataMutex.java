// Stand-in for the host platform's class of this name: data locks (entity, row, operation) held
// in memory by the current user (kd.bos.host.Mutexes).
package kd.bos.mutex;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.host.Host;
import kd.bos.host.Mutexes;

public class DataMutex implements Closeable {
    public static DataMutex create() {
        return new DataMutex();
    }

    static String key(String entityId, String pkId, String operation) {
        return entityId + "/" + pkId + "/" + operation;
    }

    /** The holder of the row's lock in the group (user id and operation), empty when free. */
    public Map<String, String> getLockInfo(String pkId, String groupId, String entityId) {
        Map<String, String> info = new HashMap<>();
        String holder = Mutexes.holder(key(entityId, pkId, groupId));
        if (holder != null) {
            info.put("userid", holder);
            info.put("opkey", groupId);
            info.put("groupid", groupId);
            info.put("GLOBALSESSION", "session-" + holder);  // one session a user (RequestContext.getGlobalSessionId)
        }
        return info;
    }

    public boolean require(String pkId, String groupId, String entityId, String operation) {
        boolean locked = Mutexes.lock(key(entityId, pkId, operation), RequestContext.get().getUserId());
        if (locked) {
            Host.print("lock", "taken " + key(entityId, pkId, operation));
        }
        return locked;
    }

    public boolean release(String pkId, String entityId, String operation) {
        boolean released = Mutexes.release(key(entityId, pkId, operation));
        if (released) {
            Host.print("lock", "released " + key(entityId, pkId, operation));
        }
        return released;
    }

    @Override
    public void close() throws java.io.IOException {
    }
}
