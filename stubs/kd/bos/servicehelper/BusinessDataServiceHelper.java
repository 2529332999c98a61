// Stand-in for the host platform's class of this name: loads rows of an entity from the store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.get(entityName, pk);
    }

    /** One page (from 0) of the rows that pass the filters, in the order given. */
    public static DynamicObject[] load(String entityName, String selectProperties, kd.bos.orm.query.QFilter[] filters, String orderBy,
        int pageIndex, int pageSize) {
        java.util.List<DynamicObject> rows = Store.query(entityName, filters, orderBy);
        int from = Math.min(rows.size(), pageIndex * pageSize);
        return rows.subList(from, Math.min(rows.size(), from + pageSize)).toArray(new DynamicObject[0]);
    }
}
