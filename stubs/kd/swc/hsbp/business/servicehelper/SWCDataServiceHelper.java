// Stand-in for the host platform's class of this name: reads and writes one entity's rows in the
// store (kd.bos.host.Store). query/queryOne load whole rows with their references; the
// queryOriginal methods give flat rows named by the selected fields.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Binds one entity name and maps each read, write and delete onto Store calls for that entity. The
 * query, queryOne, loadSingle and generateDynamicObject methods ignore their fields argument and
 * return whole rows from Store.query or Store.get; only queryOriginal*, queryColl and queryDataSet
 * pass fields on to Store.flatQuery. queryOne(fields, pk) and queryOriginalOne accept a key, a
 * QFilter or a QFilter array in the pk slot and give the first match or null. count, isExists and
 * deleteByFilter load every matching row; deleteByFilter counts only rows Store.delete reports
 * removed.
 */
public class SWCDataServiceHelper {
    private String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    private static QFilter[] idFilter(Object pk) {
        return new QFilter[] {new QFilter("id", "=", pk)};
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return Store.query(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = Store.query(entityName, filters, orderBy);
        return rows.subList(0, Math.min(top, rows.size())).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("", filters, null);
    }

    public DynamicObject[] query(Object[] pks) {
        return query("", new QFilter[] {new QFilter("id", "in", pks)}, null);
    }

    public DynamicObject queryOne(Object pk) {
        return Store.get(entityName, pk);
    }

    public DynamicObject queryOne(String fields, Object pk) {
        if (pk instanceof QFilter) {
            return queryOne(fields, new QFilter[] {(QFilter) pk});
        }
        if (pk instanceof QFilter[]) {
            return queryOne(fields, (QFilter[]) pk);
        }
        return Store.get(entityName, pk);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne("", filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        return Store.flatQuery(entityName, fields, filters, orderBy, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy, int top) {
        return Store.flatQuery(entityName, fields, filters, orderBy, top);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return queryOriginalArray(fields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(fields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String fields, Object pk) {
        QFilter[] filters = pk instanceof QFilter ? new QFilter[] {(QFilter) pk}
            : pk instanceof QFilter[] ? (QFilter[]) pk : idFilter(pk);
        DynamicObjectCollection rows = Store.flatQuery(entityName, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        return queryOriginalOne(fields, (Object) filters);
    }

    public int count(QFilter[] filters) {
        return Store.query(entityName, filters, null).size();
    }

    public boolean isExists(QFilter[] filters) {
        return count(filters) > 0;
    }

    public boolean isExists(QFilter filter) {
        return count(new QFilter[] {filter}) > 0;
    }

    public boolean isExists(Object pk) {
        return Store.get(entityName, pk) != null;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public Object saveOne(DynamicObject row) {
        return Store.save(entityName, row);
    }

    public Object[] save(DynamicObject[] rows) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(Store.save(entityName, row));
        }
        return ids.toArray();
    }

    public Object[] save(DynamicObjectCollection rows) {
        return save(rows.toArray(new DynamicObject[0]));
    }

    public void updateOne(DynamicObject row) {
        Store.save(entityName, row);
    }

    public void update(DynamicObject[] rows) {
        save(rows);
    }

    public void update(DynamicObjectCollection rows) {
        save(rows);
    }

    public int deleteByFilter(QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : Store.query(entityName, filters, null)) {
            if (Store.delete(entityName, row.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public void deleteOne(Object pk) {
        Store.delete(entityName, pk);
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            Store.delete(entityName, pk);
        }
    }

    /** The whole row of pk (the stand-in loads every field). */
    public DynamicObject generateDynamicObject(long pk, String fields) {
        return Store.get(entityName, pk);
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.get(entityName, pk);
    }

    /** The number of distinct values of a field among the rows of an entity that pass the filters. */
    public int count(String entity, String field, QFilter[] filters, kd.bos.orm.query.WithDistinctable distinct) {
        java.util.Set<Object> values = new java.util.HashSet<>();
        for (DynamicObject row : Store.query(entity, filters, null)) {
            Object value = row.get(field);
            values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);  // a reference counts by its id
        }
        return values.size();
    }

    /** A new row of an entry of this entity, not yet added to any row. */
    public DynamicObject generateEmptyEntryDynamicObject(String entryKey) {
        kd.bos.dataentity.metadata.IDataEntityProperty entry = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName).getProperty(entryKey);
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = entry instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
            && ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) entry).getItemType() != null
            ? ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) entry).getItemType()
            : new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(entryKey);
        return new DynamicObject(type);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.query(entityName, filters, orderBy);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The selected fields of the rows that pass the filters, in the given order, as a data set. */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String fields, QFilter[] filters, String orderBy) {
        java.util.List<java.util.Map<String, Object>> rows = new java.util.ArrayList<>();
        for (DynamicObject row : Store.flatQuery(entityName, fields, filters, orderBy, -1)) {
            rows.add(new java.util.LinkedHashMap<>(row.getValueMap()));
        }
        java.util.List<String> columns = new java.util.ArrayList<>();
        for (String field : fields.split(",")) {
            // A spec such as "org.name as orgname" becomes column orgname, and blank specs from
            // stray commas are dropped.
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                columns.add(parts[parts.length - 1].trim());
            }
        }
        return new kd.bos.algo.DataSet(columns, rows);
    }

    public DynamicObject[] loadDynamicObjectArray(String entity, QFilter[] filters) {
        return Store.query(entity, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryColl(String fields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(fields, filters, orderBy);
    }

    /** The selected fields of the matching rows as a DataSet (its grouping runs on the embedded database). */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String fields, QFilter[] filters) {
        java.util.List<java.util.Map<String, Object>> rows = new java.util.ArrayList<>();
        for (DynamicObject row : queryOriginalCollection(fields, filters)) {
            rows.add(new java.util.LinkedHashMap<>(row.getValueMap()));
        }
        java.util.List<String> columns = new java.util.ArrayList<>();
        for (String field : fields.split(",")) {
            columns.add(field.trim());
        }
        return new kd.bos.algo.DataSet(columns, rows);
    }
}
