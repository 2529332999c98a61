// Stand-in for the host platform's class of this name: the operation locks of rows (the lock group of
// an operation, take and release); each operation locks in a group of its own name, and the lock is
// the data lock of kd.bos.mutex.DataMutex.
package kd.bos.form.operate;

import kd.bos.mutex.DataMutex;

public class MutexHelper {
    public static String getMutexGroupId(String entityId, String operation) {
        return operation;
    }

    /** Takes the operation lock of a row for the current user; a lock another user holds is refused with a message. */
    public static boolean require(String entityId, Object pk, String operationKey, boolean isStrict, StringBuilder msg) {
        DataMutex mutex = DataMutex.create();
        String groupId = getMutexGroupId(entityId, operationKey);
        if (mutex.require(String.valueOf(pk), groupId, entityId, operationKey)
            || kd.bos.context.RequestContext.get().getUserId().equals(mutex.getLockInfo(String.valueOf(pk), groupId, entityId).get("userid"))) {
            return true;
        }
        msg.append(kd.bos.dataentity.resource.ResManager.loadKDString("数据已被其他用户锁定，当前只能查看。", "MutexHelper_0", "bos-form-business"));
        return false;
    }

    public static boolean release(String entityId, String operationKey, String pk) {
        return DataMutex.create().release(pk, entityId, operationKey);
    }
}
