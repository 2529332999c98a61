// Stand-in for the host platform's class of this name: separators of the user's language.
package kd.swc.hsbp.business.util;

public class MultiLangHelper {
    /** The list comma of the current language (Chinese here). */
    public static String getMultiLangCommaDelimiter() {
        return "，";
    }

    /** The light separator of names in a list (the Chinese enumeration comma here). */
    public static String getMultiLangSlightDelimiter() {
        return "、";
    }
}
