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

    private static final java.util.Map<String, Integer> SEQUENCES = new java.util.HashMap<>();

    /** The next number of the entity's coding rule: the entity's name in capitals and a sequence of five digits. */
    public static synchronized String getNumber(kd.bos.dataentity.entity.DynamicObject data, Object org) {
        String entity = data.getDynamicObjectType().getName();
        int next = SEQUENCES.merge(entity, 1, Integer::sum);
        return entity.substring(entity.indexOf('_') + 1).toUpperCase(java.util.Locale.ROOT) + String.format(java.util.Locale.ROOT, "%05d", next);
    }
}
