// Stand-in for the host platform's class of this name: array checks.
package kd.swc.hsbp.common.util;

public class SWCArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
