// Stand-in for the host platform's class of this name: the data lock of a row for an operation, a real in-memory lock (kd.bos.host.Mutexes) held by the current user.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.host.Mutexes;

public class DataMutex implements Closeable {

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(String entity, String pk) {
        return "datamutex/" + entity + "/" + pk;
    }

    /** Who holds the lock of the row (userid, opkey), empty when nobody does. */
    public Map<String, String> getLockInfo(String pk, String groupId, String entity) {
        Map<String, String> info = new HashMap<>();
        String owner = Mutexes.owner(key(entity, pk));
        if (owner != null) {
            String[] parts = owner.split("/", 3);
            info.put("userid", parts[0]);
            info.put("opkey", parts[1]);
            info.put("GLOBALSESSION", parts.length > 2 ? parts[2] : null);
            info.put("groupid", groupId);
        }
        return info;
    }

    public boolean require(String pk, String groupId, String entity, String opKey) {
        return Mutexes.lock(key(entity, pk), RequestContext.get().getCurrUserId() + "/" + opKey + "/" + RequestContext.get().getGlobalSessionId());
    }

    public boolean release(String pk, String entity, String opKey) {
        return Mutexes.release(key(entity, pk));
    }

    @Override
    public void close() throws IOException {
    }
}
