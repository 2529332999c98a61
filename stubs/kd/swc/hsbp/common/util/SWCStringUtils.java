// Stand-in for the host platform's class of this name: string checks.
package kd.swc.hsbp.common.util;

public class SWCStringUtils {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static String[] split(String text, String separator) {
        // splits at each whole separator, as String.split does (a leading separator gives an empty first part)
        return text == null ? null : text.split(java.util.regex.Pattern.quote(separator));
    }

    public static boolean startsWithIgnoreCase(String text, String prefix) {
        return org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(text, prefix);
    }
}
