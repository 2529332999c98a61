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

    /**
     * Each call starts again at the first row, so these rows can be read any number of times; the
     * platform's DataSet can be read through only once and needs copy() for a second pass.
     */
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
    public class GroupbyDataSet extends kd.bos.algo.GroupbyDataSet {
        private final String[] fields;
        private final List<String> aggregates = new ArrayList<>();

        GroupbyDataSet(String[] fields) {
            super(DataSet.this, fields);
            this.fields = fields;
        }

        public GroupbyDataSet count() {
            aggregates.add("COUNT(*) AS \"count\"");
            return this;
        }

        public DataSet finish() {
            if (aggregates.isEmpty() && hasAggregates()) {
                return super.finish();
            }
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
    public DataSet copy() {
        return new DataSet(new ArrayList<>(columns), rows);
    }

    public RowMeta getRowMeta() {
        return new RowMeta(columns);
    }

    /** Grouping by nothing: one row of aggregates over all rows. */
    public kd.bos.algo.GroupbyDataSet groupBy() {
        return new kd.bos.algo.GroupbyDataSet(this, new String[0]);
    }

    /** Columns or expressions, each with its alias last ("case when a = 1 then 1 else 0 end flag"). */
    public DataSet select(String fields) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                String item = fields.substring(start, i).trim();
                if (!item.isEmpty()) {
                    items.add(item.indexOf(' ') < 0 ? item + " " + item : item);
                }
                start = i + 1;
            }
        }
        return query(items, null);
    }

    /** Items "expression alias" over these rows as table DS, grouped by the keys if given, run on H2. */
    DataSet query(List<String> items, String[] keys) {
        List<String> sorted = new ArrayList<>(columns);
        sorted.sort((a, b) -> b.length() - a.length());
        List<String> names = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        for (String item : items) {
            int cut = item.trim().lastIndexOf(' ');
            String alias = item.trim().substring(cut + 1);
            names.add(alias);
            sql.append(sql.length() == 0 ? "SELECT " : ", ").append(quote(item.trim().substring(0, cut), sorted))
                .append(" AS \"").append(alias.toUpperCase(java.util.Locale.ROOT)).append('"');
        }
        if (items.isEmpty()) {
            return new DataSet(names, java.util.Collections.singletonList(new java.util.HashMap<>()));
        }
        sql.append(" FROM DS");
        for (int i = 0; keys != null && i < keys.length; i++) {
            sql.append(i == 0 ? " GROUP BY " : ", ").append(quote(keys[i], sorted));
        }
        return new DataSet(names, Sql.select("DS", columns, rows, sql.toString()));
    }

    private static String quote(String expression, List<String> columns) {
        String result = expression.replaceAll("(?i)\\s+as$", "");
        for (String column : columns) {
            result = result.replaceAll("(?<![\\w.\"])" + java.util.regex.Pattern.quote(column) + "(?![\\w.\"])",
                java.util.regex.Matcher.quoteReplacement("\"" + column.toUpperCase(java.util.Locale.ROOT) + "\""));
        }
        return result;
    }
}
