// Stand-in for the host platform's class of this name: flat queries over the store's rows.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Store.flatQuery(entity, fields, filters, null, -1);
    }
    /** The selected fields (aliases after " as ") of the matching rows as a DataSet; its work runs on the embedded database. */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        java.util.List<java.util.Map<String, Object>> rows = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : Store.flatQuery(entity, fields, filters,
            orderBy == null || orderBy.isEmpty() ? null : orderBy, -1)) {
            rows.add(new java.util.LinkedHashMap<>(row.getValueMap()));
        }
        java.util.List<String> columns = new java.util.ArrayList<>();
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            columns.add(parts[parts.length - 1].trim());
        }
        return new kd.bos.algo.DataSet(columns, rows);
    }

    /** The first matching row, or null. */
    public static kd.bos.dataentity.entity.DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
