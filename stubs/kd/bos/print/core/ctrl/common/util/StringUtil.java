// Stand-in for the host platform's class of this name: string checks of the print engine.
package kd.bos.print.core.ctrl.common.util;

public class StringUtil {
    public static boolean isEmptyString(String text) {
        return text == null || text.isEmpty();
    }
}
