// Stand-in for the host platform's class of this name: checks whether a text is a number.
package kd.swc.hsbp.common.util;

public class SWCNumberValidateUtils {
    /** A signed decimal number such as "12", "-3.5" or "0.25". */
    public static boolean isRealNumber(String value) {
        return value != null && value.trim().matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");
    }
}
