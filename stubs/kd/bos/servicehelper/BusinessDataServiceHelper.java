// Stand-in for the host platform's class of this name: loads rows of an entity from the store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.get(entityName, pk);
    }

    public static DynamicObject[] load(String entityName, String fields, kd.bos.orm.query.QFilter[] filters, String orderBy, int top) {
        java.util.List<DynamicObject> rows = Store.query(entityName, filters, orderBy);
        return rows.subList(0, Math.min(top, rows.size())).toArray(new DynamicObject[0]);
    }

    /** One page (0-based index) of the rows that pass the filters. */
    public static DynamicObject[] load(String entityName, String fields, kd.bos.orm.query.QFilter[] filters, String orderBy, int pageIndex, int pageRows) {
        java.util.List<DynamicObject> rows = Store.query(entityName, filters, orderBy == null || orderBy.isEmpty() ? null : orderBy);
        int from = Math.min(rows.size(), pageIndex * pageRows);
        return rows.subList(from, Math.min(rows.size(), from + pageRows)).toArray(new DynamicObject[0]);
    }

    /** The rows that pass the filters, by id. */
    public static java.util.Map<Object, DynamicObject> loadFromCache(String entityName, String fields, kd.bos.orm.query.QFilter[] filters) {
        java.util.Map<Object, DynamicObject> rows = new java.util.LinkedHashMap<>();
        for (DynamicObject row : Store.query(entityName, filters, null)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    public static DynamicObject[] load(String entityName, String fields, kd.bos.orm.query.QFilter[] filters) {
        return kd.bos.host.Store.query(entityName, filters, null).toArray(new DynamicObject[0]);
    }
}
