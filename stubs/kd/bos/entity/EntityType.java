// Stand-in for the host platform's class of this name: an entity or entry type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    public void registerSimpleProperty(kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property) {
        registerProperty(property);
    }
}
