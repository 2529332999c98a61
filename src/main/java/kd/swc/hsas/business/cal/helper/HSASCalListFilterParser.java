/*
 * Turns list filter conditions into QFilter arrays. The scheme, fast, custom and and-joined entry
 * points all delegate to one parse routine. That routine makes one QFilter per usable condition
 * and ORs the condition's fields together.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 核算列表过滤条件解析：每个条件为 {FieldName:[字段], Compare:[比较符], Value:[值..]}
 */
public class HSASCalListFilterParser {

    public QFilter[] parseSchemeFilter(List<LinkedHashMap<String, List<Object>>> filters) {
        return parse(filters);
    }

    public QFilter[] parseFastFilter(List<LinkedHashMap<String, List<Object>>> filters) {
        return parse(filters);
    }

    public QFilter[] parseCustomFilter(List<LinkedHashMap<String, List<Object>>> filters) {
        return parse(filters);
    }

    private QFilter[] parse(List<LinkedHashMap<String, List<Object>>> filters) {
        List<QFilter> result = new ArrayList<>(filters.size());
        for (LinkedHashMap<String, List<Object>> filter : filters) {
            List<Object> fields = filter.get("FieldName");
            List<Object> values = filter.get("Value");
            // Conditions without a field or a value are dropped, so the result may be shorter than
            // the input.
            if (fields == null || fields.isEmpty() || values == null || values.isEmpty()) {
                continue;
            }
            List<Object> compares = filter.get("Compare");
            // Without a Compare entry the operator is inferred: several values give "in" and one
            // value gives "=". Only in and not in receive the whole value list; every other
            // operator gets the first value.
            String compare = compares == null || compares.isEmpty() ? (values.size() > 1 ? "in" : "=") : String.valueOf(compares.get(0));
            Object value = "in".equals(compare) || "not in".equals(compare) ? values : values.get(0);
            QFilter qFilter = null;
            // 多个字段时任一字段满足即可（快速过滤）
            for (Object field : fields) {
                QFilter one = new QFilter(String.valueOf(field), compare, value);
                // For example, fields name and number with value X give name = X OR number = X.
                qFilter = qFilter == null ? one : qFilter.or(one);
            }
            result.add(qFilter);
        }
        return result.toArray(new QFilter[0]);
    }

    /** 快速过滤：各条件之间为"且"，每个条件一个 QFilter */
    public QFilter[] parseFastFilterUseAnd(List<LinkedHashMap<String, List<Object>>> filters) {
        return parse(filters);
    }
}
