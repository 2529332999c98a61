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

    /** The fields to select of the entity type (as by its name). */
    public static String getSelectProperties(kd.bos.entity.MainEntityType entityType) {
        return getSelectProperties(entityType.getName());
    }

    /**
     * Copies the values of one row onto another, except its id and the ignored fields (and, when given,
     * only the fields named); entries row by row.
     */
    public static void transferDynamicObject(kd.bos.dataentity.entity.DynamicObject source, kd.bos.dataentity.entity.DynamicObject target,
        java.util.Set<String> ignoreFields, java.util.Set<String> onlyFields) {
        for (java.util.Map.Entry<String, Object> value : source.getValueMap().entrySet()) {
            String field = value.getKey();
            if ("id".equals(field) || ignoreFields != null && ignoreFields.contains(field) || onlyFields != null && !onlyFields.contains(field)) {
                continue;
            }
            if (value.getValue() instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = target.getDynamicObjectCollection(field);
                rows.clear();
                for (kd.bos.dataentity.entity.DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) value.getValue()) {
                    transferDynamicObject(row, rows.addNew(), null, null);
                }
            } else {
                target.set(field, value.getValue());
            }
        }
    }
}
