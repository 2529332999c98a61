// Stand-in for the host platform's class of this name: reads a coding-rule failure out of an exception.
package kd.swc.hsbp.business.coderule;

public class CodeRuleHelper {
    /** The message of a coding-rule failure in the exception's causes, or null when it is none. */
    public static String getCodeRuleExceptionInfo(Throwable exception) {
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            if (cause.getMessage() != null && cause.getMessage().contains("coderule")) {
                return cause.getMessage();
            }
        }
        return null;
    }
}
