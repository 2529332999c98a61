// Stand-in for the host platform's database engine: SQL text and DataSet work run on an embedded H2
// database over the store's rows. Table T_<APP>_<NAME> holds the rows of entity <app>_<name>; column
// F<FIELD> a field's value, F<FIELD>ID a reference's id, FID the row id.
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public final class Sql {
    private static final Pattern TABLE = Pattern.compile("(?i)\\bT_([A-Z0-9]+_[A-Z0-9_]+)\\b");
    private static final Pattern COLUMN = Pattern.compile("(?i)\\bF[A-Z0-9_]*\\b");

    private Sql() {
    }

    /** A fresh in-memory database holding the store tables the SQL names, handed to the work. */
    public static <T> T run(String sql, SqlWork<T> work) {
        // Each call opens a new unnamed H2 in-memory database, which H2 drops when this connection
        // closes. Writes made through it never reach the store, unlike the platform database,
        // where they persist.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:")) {
            Matcher m = TABLE.matcher(sql);
            Set<String> tables = new LinkedHashSet<>();
            while (m.find()) {
                tables.add(m.group(1).toLowerCase(Locale.ROOT));
            }
            for (String entity : tables) {
                List<Map<String, Object>> rows = storeRows(entity);
                load(conn, "T_" + entity.toUpperCase(Locale.ROOT), rows.isEmpty() ? columns(sql) : new LinkedHashMap<>(), rows);
            }
            return work.apply(conn);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs the SQL with its parameters and hands the result set to the reader. */
    public static <T> T query(String sql, Object[] params, SqlReader<T> reader) {
        return run(sql, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return reader.read(rs);
                }
            }
        });
    }

    /** Rows given as column maps, put into table NAME of a fresh database, then queried with SQL. */
    public static List<Map<String, Object>> select(String name, List<String> columns, List<Map<String, Object>> rows, String sql) {
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:")) {
            Map<String, String> types = new LinkedHashMap<>();
            for (String column : columns) {
                types.put(column, "VARCHAR");
            }
            load(conn, name, types, rows);
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                List<Map<String, Object>> result = new ArrayList<>();
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= n; i++) {
                        row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                    }
                    result.add(row);
                }
                return result;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The columns of a table with no stored rows: FID and the F-columns the SQL names (as numbers: the ids and amounts it reads). */
    private static Map<String, String> columns(String sql) {
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("fid", "DECIMAL(38,10)");
        Matcher m = COLUMN.matcher(sql);
        while (m.find()) {
            columns.putIfAbsent(m.group().toLowerCase(Locale.ROOT), "DECIMAL(38,10)");
        }
        return columns;
    }

    private static List<Map<String, Object>> storeRows(String entity) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : Store.query(entity, null, null)) {
            Map<String, Object> columns = new LinkedHashMap<>();
            columns.put("fid", row.getPkValue());
            for (Map.Entry<String, Object> value : row.getValueMap().entrySet()) {
                Object v = value.getValue();
                if (v instanceof DynamicObjectCollection) {
                    continue;
                }
                if (v instanceof DynamicObject) {
                    columns.put("f" + value.getKey() + "id", ((DynamicObject) v).getPkValue());
                } else if (!"id".equals(value.getKey())) {
                    columns.put("f" + value.getKey(), v instanceof LocaleString ? v.toString() : v);
                }
            }
            rows.add(columns);
        }
        return rows;
    }

    private static void load(Connection conn, String table, Map<String, String> columns, List<Map<String, Object>> rows) throws SQLException {
        Map<String, String> types = new LinkedHashMap<>(columns);
        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, Object> value : row.entrySet()) {
                Object v = value.getValue();
                String type = v instanceof Number ? "DECIMAL(38,10)" : v instanceof java.util.Date ? "TIMESTAMP"
                    : v instanceof Boolean ? "BOOLEAN" : "VARCHAR";
                types.merge(value.getKey(), type, (a, b) -> a.equals(b) || v == null ? a : "VARCHAR");
            }
        }
        if (types.isEmpty()) {
            types.put("fid", "DECIMAL(38,10)");
        }
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(table).append(" (");
        for (Map.Entry<String, String> column : types.entrySet()) {
            ddl.append('"').append(column.getKey().toUpperCase(Locale.ROOT)).append("\" ").append(column.getValue()).append(',');
        }
        ddl.setCharAt(ddl.length() - 1, ')');
        try (Statement st = conn.createStatement()) {
            st.execute(ddl.toString());
        }
        List<String> names = new ArrayList<>(types.keySet());
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (");
        for (int i = 0; i < names.size(); i++) {
            insert.append(i == 0 ? "?" : ",?");
        }
        try (PreparedStatement ps = conn.prepareStatement(insert.append(')').toString())) {
            for (Map<String, Object> row : rows) {
                for (int i = 0; i < names.size(); i++) {
                    Object v = row.get(names.get(i));
                    ps.setObject(i + 1, v instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) v).getTime())
                        : v instanceof Number && !(v instanceof BigDecimal) ? new BigDecimal(v.toString()) : v);
                }
                ps.executeUpdate();
            }
        }
    }

    public interface SqlWork<T> {
        T apply(Connection conn) throws SQLException;
    }

    public interface SqlReader<T> {
        T read(ResultSet rs) throws SQLException;
    }
}
