// Stand-in for the host platform's class of this name: punctuation of the user's language (zh_CN here).
package kd.swc.hsbp.business.util;

public class MultiLangHelper {
    public static String getMultiLangCommaDelimiter() {
        return "，";
    }
}
