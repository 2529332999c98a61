// Stand-in for the host platform's class of this name: text helpers.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
