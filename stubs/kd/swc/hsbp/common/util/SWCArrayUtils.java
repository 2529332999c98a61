// Stand-in for the host platform's class of this name: array checks.
package kd.swc.hsbp.common.util;

public class SWCArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static String objectArray2String(Object[] array, String separator) {
        StringBuilder text = new StringBuilder();
        for (Object value : array) {
            if (text.length() > 0) {
                text.append(separator);
            }
            text.append(value);
        }
        return text.toString();
    }
}
