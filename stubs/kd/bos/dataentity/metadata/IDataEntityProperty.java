// Stand-in for the host platform's class of this name: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    String getName();

    /** The property's caption; plain properties show their name. */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }

    /** Whether the property is not stored; the stand-in's properties are all stored. */
    default boolean isDbIgnore() {
        return false;
    }

    /** The entity type holding the property; plain properties belong to none. */
    default kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getParent() {
        return null;
    }

    /** The property's position among its entity type's properties, -1 when it belongs to none. */
    default int getOrdinal() {
        return getParent() == null ? -1 : new java.util.ArrayList<>(getParent().getPropertyList()).indexOf(this);
    }
}
