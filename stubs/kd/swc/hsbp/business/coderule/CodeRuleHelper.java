// Stand-in for the host platform's class of this name: numbers new bills by the code rule of their
// entity (prefix, date, serial per entity and org) and tells code-rule errors apart.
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
    private static final Map<String, AtomicInteger> SERIALS = new ConcurrentHashMap<>();

    public static String getNumber(DynamicObject bill, String orgId) {
        String entity = bill.getDataEntityType().getName();
        if (orgId == null || orgId.trim().isEmpty() || "0".equals(orgId)) {
            throw new CodeRuleException(entity);
        }
        int serial = SERIALS.computeIfAbsent(entity + "#" + orgId, k -> new AtomicInteger()).incrementAndGet();
        return "SA" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", serial);
    }

    /** The user text of a code-rule error in the chain, or null when the error is another one. */
    public static String getCodeRuleExceptionInfo(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof CodeRuleException) {
                return t.getMessage();
            }
        }
        return null;
    }

    static class CodeRuleException extends KDBizException {
        private static final long serialVersionUID = 1L;

        CodeRuleException(String entity) {
            super(new ErrorCode("coderule", "编码规则：" + entity + " 没有组织，无法生成编号。"));
        }
    }
}
