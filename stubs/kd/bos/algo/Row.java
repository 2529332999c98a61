// Stand-in for the host platform's class of this name: one row of a DataSet, read by field name.
package kd.bos.algo;

public interface Row {
    Object get(String field);

    default Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(String.valueOf(v));
    }

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : String.valueOf(v);
    }
}
