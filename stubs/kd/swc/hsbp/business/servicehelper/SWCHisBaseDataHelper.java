// Stand-in for the host platform's class of this name: helpers of versioned base data.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class SWCHisBaseDataHelper {
    /** The fields of a versioned entity to select: id, its version links and its declared fields. */
    public static String getSelectProperties(String entityName) {
        StringBuilder fields = new StringBuilder("id,boid,sourcevid,iscurrentversion");
        for (DynamicProperty property : EntityMetadataCache.getDataEntityType(entityName).getPropertyList()) {
            fields.append(',').append(property.getName());
        }
        return fields.toString();
    }

    /** The multi-select base data value of the field: one row a base data id, referring to its row. */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getMulBaseDataDyColl(String entityName, java.util.List<Long> ids,
        String field, String baseEntity) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection(
            new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(field), null);
        for (Long id : ids == null ? new java.util.ArrayList<Long>() : ids) {
            kd.bos.dataentity.entity.DynamicObject base = kd.bos.host.Store.get(baseEntity, id);
            if (base != null) {
                rows.addNew().set("fbasedataid", base);
            }
        }
        return rows;
    }

    public static String getSelectProperties(kd.bos.entity.MainEntityType type) {
        return getSelectProperties(type.getName());
    }

    /** Copies the values of one row onto another, but for the ignored fields (and entries' ignored fields). */
    public static void transferDynamicObject(kd.bos.dataentity.entity.DynamicObject source, kd.bos.dataentity.entity.DynamicObject target,
        java.util.Set<String> ignoreFields, java.util.Set<String> ignoreEntryFields) {
        for (java.util.Map.Entry<String, Object> value : source.getValueMap().entrySet()) {
            if (ignoreFields != null && ignoreFields.contains(value.getKey())) {
                continue;
            }
            Object copy = value.getValue();
            if (copy instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = target.getDynamicObjectCollection(value.getKey());
                rows.clear();
                for (kd.bos.dataentity.entity.DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) copy) {
                    kd.bos.dataentity.entity.DynamicObject newRow = rows.addNew();
                    transferDynamicObject(row, newRow, ignoreEntryFields, null);
                    newRow.setPkValue(null);
                }
                continue;
            }
            target.set(value.getKey(), copy);
        }
    }
}
