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
}
