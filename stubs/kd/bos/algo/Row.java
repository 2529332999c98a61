// Stand-in for the host platform's class of this name: one row of a DataSet, read by field (column) name.
package kd.bos.algo;

import java.util.Locale;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    /** The value of the field: its name as given, else in lower case, else ignoring case. */
    public Object get(String field) {
        if (values.containsKey(field)) {
            return values.get(field);
        }
        String lower = field.toLowerCase(Locale.ROOT);
        if (values.containsKey(lower)) {
            return values.get(lower);
        }
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (value.getKey() != null && value.getKey().equalsIgnoreCase(field)) {
                return value.getValue();
            }
        }
        return null;
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : String.valueOf(v);
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(String.valueOf(v));
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(String.valueOf(v));
    }
}
