// Stand-in for the host platform's class of this name: counts stored rows through the store.
package kd.bos.orm;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Store.query(entityName, filters, null).size();
    }

    /** The rows of a query, from start, at most limit of them (fields by their path or alias). */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entityName, String fields, QFilter[] filters,
        String orderBy, int start, int limit) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = Store.flatQuery(entityName, fields, filters, orderBy, -1);
        java.util.List<String> columns = new java.util.ArrayList<>();
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                columns.add(parts[parts.length - 1].trim());
            }
        }
        java.util.List<java.util.Map<String, Object>> page = new java.util.ArrayList<>();
        for (int i = Math.max(start, 0); i < rows.size() && (limit < 0 || i < start + limit); i++) {
            page.add(new java.util.LinkedHashMap<>(rows.get(i).getValueMap()));
        }
        return new kd.bos.algo.DataSet(columns, page);
    }

    /** New primary keys for rows of the entity. */
    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    /** New ids for count rows of the entity, from the store's id sequence. */
    public long[] genLongIds(kd.bos.entity.EntityType type, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    /** A new primary key for a row of the entity. */
    public long genLongId(String entityName) {
        return Store.newId();
    }
}
