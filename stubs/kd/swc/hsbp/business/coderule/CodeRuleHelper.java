// Stand-in for the host platform's class of this name: numbers new rows by code rule; here the
// row's own number (else its type's name) followed by a running number.
package kd.swc.hsbp.business.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleHelper {
    private static final Map<String, AtomicInteger> SEQS = new ConcurrentHashMap<>();

    public static String getNumber(DynamicObject row, String orgId) {
        String prefix = row.getString("number");
        if (prefix == null || prefix.isEmpty()) {
            prefix = row.getDynamicObjectType().getName().toUpperCase();
        }
        return prefix + String.format("%03d", SEQS.computeIfAbsent(prefix, k -> new AtomicInteger()).incrementAndGet());
    }
}
