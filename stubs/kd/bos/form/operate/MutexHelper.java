// Stand-in for the host platform's class of this name: the operation locks of rows (the group of an operation, take and release).
package kd.bos.form.operate;

public class MutexHelper {
    /** The mutex group an operation of an entity locks in: one group per operation. */
    public static String getMutexGroupId(String entityId, String operationKey) {
        return operationKey;
    }
}
