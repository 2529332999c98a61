// Stand-in for the host platform's class of this name: a query's rows (columns and rows by column name),
// iterated as an Iterable or read one after another with hasNext/next; grouping is handed to the embedded
// database (kd.bos.host.Sql).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.host.Sql;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<String> columns;
    private final List<Map<String, Object>> rows;
    private Iterator<Row> cursor;

    public DataSet(List<String> columns, List<Map<String, Object>> rows) {
        this.columns = columns;
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public Iterator<Row> iterator() {
        List<Row> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            result.add(new Row(row));
        }
        return result.iterator();
    }

    @Override
    public boolean hasNext() {
        if (cursor == null) {
            cursor = iterator();
        }
        return cursor.hasNext();
    }

    @Override
    public Row next() {
        if (cursor == null) {
            cursor = iterator();
        }
        return cursor.next();
    }

    /** Done with the rows: they are let go. */
    @Override
    public void close() {
        rows.clear();
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(fields);
    }

    /** A grouping being built: its aggregates, then finish() runs it. */
    public class GroupbyDataSet {
        private final String[] fields;
        private final List<String> aggregates = new ArrayList<>();

        GroupbyDataSet(String[] fields) {
            this.fields = fields;
        }

        public GroupbyDataSet count() {
            aggregates.add("COUNT(*) AS \"count\"");
            return this;
        }

        public DataSet finish() {
            StringBuilder keys = new StringBuilder();
            for (String field : fields) {
                keys.append(keys.length() == 0 ? "" : ",").append('"').append(field.toUpperCase(java.util.Locale.ROOT)).append('"');
            }
            String sql = "SELECT " + keys + (aggregates.isEmpty() ? "" : "," + String.join(",", aggregates))
                + " FROM DS GROUP BY " + keys;
            List<String> result = new ArrayList<>(java.util.Arrays.asList(fields));
            result.add("count");
            return new DataSet(result, Sql.select("DS", columns, rows, sql));
        }
    }
}
