// Stand-in for the host platform's class of this name: the operation locks of rows (the group of an operation, take and release).
package kd.bos.form.operate;

public class MutexHelper {
    /** The mutex group an operation of an entity locks in: one group per operation. */
    public static String getMutexGroupId(String entityId, String operationKey) {
        return operationKey;
    }

    private static String key(String entityId, Object pk) {
        return "datamutex/" + entityId + "/" + pk;
    }

    /** Takes the operation lock of a row for this session; a lock another session holds is refused with a message. */
    public static boolean require(String entityId, Object pk, String operationKey, boolean isStrict, StringBuilder msg) {
        kd.bos.context.RequestContext ctx = kd.bos.context.RequestContext.get();
        String owner = ctx.getCurrUserId() + "/" + operationKey + "/" + ctx.getGlobalSessionId();
        if (kd.bos.host.Mutexes.lock(key(entityId, pk), owner) || owner.equals(kd.bos.host.Mutexes.owner(key(entityId, pk)))) {
            return true;
        }
        msg.append(kd.bos.dataentity.resource.ResManager.loadKDString("数据已被其他用户锁定，当前只能查看。", "MutexHelper_0", "bos-form-business"));
        return false;
    }

    public static boolean release(String entityId, String operationKey, String pk) {
        return kd.bos.host.Mutexes.release(key(entityId, pk));
    }
}
