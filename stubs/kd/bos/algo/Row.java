// Stand-in for the host platform's class of this name: one row of a data set, read by field name.
package kd.bos.algo;

public interface Row {
    Object get(String field);

    default Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    default String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }
}
