// Stand-in for the host platform's class of this name: the lock group of an operation (here each
// operation locks in a group of its own name).
package kd.bos.form.operate;

public class MutexHelper {
    public static String getMutexGroupId(String entityId, String operation) {
        return operation;
    }
}
