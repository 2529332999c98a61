// Stand-in for the host platform's class of this name: numbers by coding rule, and the coding-rule
// failure read out of an exception.
package kd.swc.hsbp.business.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.dataentity.entity.DynamicObject;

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

    private static final Map<String, AtomicInteger> SERIALS = new ConcurrentHashMap<>();

    /**
     * The next number of the entity's coding rule: a row that carries its own number (a bill's
     * detail rows) gets that number plus a running number; a rule given an org gives "SA" + date
     * + a running number of that org; without an org, the entity's name in capitals and a
     * sequence of five digits.
     */
    public static String getNumber(DynamicObject bill, String orgId) {
        String prefix = bill.getString("number");
        if (prefix != null && !prefix.isEmpty()) {
            return prefix + String.format("%03d", SEQS.computeIfAbsent(prefix, k -> new AtomicInteger()).incrementAndGet());
        }
        String entity = bill.getDataEntityType().getName();
        if (orgId == null || orgId.trim().isEmpty() || "0".equals(orgId)) {
            int next = SEQS.computeIfAbsent(entity + "#", k -> new AtomicInteger()).incrementAndGet();
            return entity.substring(entity.indexOf('_') + 1).toUpperCase(java.util.Locale.ROOT) + String.format(java.util.Locale.ROOT, "%05d", next);
        }
        int serial = SERIALS.computeIfAbsent(entity + "#" + orgId, k -> new AtomicInteger()).incrementAndGet();
        return "SA" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", serial);
    }

    private static final Map<String, AtomicInteger> SEQS = new ConcurrentHashMap<>();
}
