// Stand-in for the host platform's class of this name: reads one entity's rows in the store (kd.bos.host.Store).
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return Store.query(entityName, filters, null).toArray(new DynamicObject[0]);
    }

    public boolean isExists(QFilter filter) {
        return !Store.query(entityName, new QFilter[] {filter}, null).isEmpty();
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        java.util.List<DynamicObject> rows = Store.query(entityName, new QFilter[] {filter}, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOne(String fields, Object pk) {
        return Store.get(entityName, pk);
    }

    /** The first row that passes the filters in this order, or null. */
    public DynamicObject queryOne(String fields, QFilter[] filters, String orderBy) {
        java.util.List<DynamicObject> rows = Store.query(entityName, filters, orderBy);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
