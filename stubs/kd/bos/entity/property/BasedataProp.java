// Stand-in for the host platform's class of this name: a reference to base data or a bill.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp {
    public BasedataProp(String name, String kind, String refEntity) {
        super(name, kind, refEntity);
    }

    public BasedataProp(String name, String refEntity, boolean mustInput) {
        super(name, "ref", refEntity);
        setMustInput(mustInput);
    }

    /** The id of the referenced entity. */
    public String getBaseEntityId() {
        return getRefEntity();
    }

    /** The type of the referenced entity. */
    public DynamicObjectType getDynamicComplexPropertyType() {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(getRefEntity());
        type.getProperties();
        return type;
    }
}
