// Stand-in for the host platform's class of this name: checks names for special characters.
package kd.swc.hsbp.common.util;

public class StringCheckUtils {
    private static final String SPECIAL = "[`~!@#$%^&*()+=|{}':;,\\[\\].<>/?！￥…（）—【】‘；：”“’。，、？\\\\\"-]";

    /** True when the text holds a character outside letters, digits, CJK, space and underscore. */
    public static boolean checkIsContainSpecialChar(String text) {
        return text != null && java.util.regex.Pattern.compile(SPECIAL).matcher(text).find();
    }

    public static boolean checkNameIsContainSpecialChar(String name) {
        return checkIsContainSpecialChar(name);
    }
}
