// Stand-in for the host platform's class of this name: looks things up in an entity's metadata.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Metadata;

public class SWCBaseDataHelper {
    /** The key of the entity's first header field that references refEntity, or null. */
    public static String getEntityPropKey(String entity, String refEntity) {
        for (DynamicProperty property : Metadata.entityType(entity).getPropertyList()) {
            if (refEntity.equals(property.getRefEntity())) {
                return property.getName();
            }
        }
        return null;
    }
}
