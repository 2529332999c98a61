// Stand-in for the host platform's class of this name: numbers by coding rule, and the coding-rule
// failure read out of an exception.
package kd.swc.hsbp.business.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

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
     * detail rows) gets that number plus a running number; otherwise the rule needs an org and
     * gives "SA" + date + a running number of that org.
     */
    public static String getNumber(DynamicObject bill, String orgId) {
        String prefix = bill.getString("number");
        if (prefix != null && !prefix.isEmpty()) {
            return prefix + String.format("%03d", SEQS.computeIfAbsent(prefix, k -> new AtomicInteger()).incrementAndGet());
        }
        String entity = bill.getDataEntityType().getName();
        if (orgId == null || orgId.trim().isEmpty() || "0".equals(orgId)) {
            throw new CodeRuleException(entity);
        }
        int serial = SERIALS.computeIfAbsent(entity + "#" + orgId, k -> new AtomicInteger()).incrementAndGet();
        return "SA" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", serial);
    }

    static class CodeRuleException extends KDBizException {
        private static final long serialVersionUID = 1L;

        CodeRuleException(String entity) {
            super(new ErrorCode("coderule", "编码规则：" + entity + " 没有组织，无法生成编号。"));
        }
    }

    private static final Map<String, AtomicInteger> SEQS = new ConcurrentHashMap<>();
}
