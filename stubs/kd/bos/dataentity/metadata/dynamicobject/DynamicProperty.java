// Stand-in for the host platform's class of this name: a named property with a kind
// ("text", "ref", "entry", ...) and, for references, the entity it points at.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, java.io.Serializable {
    private final String name;
    private final String kind;
    private final String refEntity;
    private DynamicObjectType itemType;
    private DynamicObjectType parent;

    public DynamicProperty(String name, String kind, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The type of the values: rows for references, else plain objects. */
    public Class<?> getPropertyType() {
        return "ref".equals(kind) ? kd.bos.dataentity.entity.DynamicObject.class : Object.class;
    }

    private kd.bos.dataentity.entity.LocaleString displayName;

    /** The caption the form's metadata gives the field ("captions"); else its name. */
    @Override
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName != null ? displayName : new kd.bos.dataentity.entity.LocaleString(getName());
    }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName;
    }
}
