// Stand-in for the host platform's class of this name: the main type of a form's entity, with
// its main org field.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** The entity's name for users: its form's "caption" in the metadata, else its id. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        com.alibaba.fastjson.JSONObject form = kd.bos.host.Metadata.form(getName());
        String caption = form == null ? null : form.getString("caption");
        return new kd.bos.dataentity.entity.LocaleString(caption == null ? getName() : caption);
    }

    /** A copy with its own property list, so properties added to it leave this type as it is. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.setMainOrg(mainOrg);
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property : getPropertyList()) {
            if ("entry".equals(property.getKind()) && property.getItemType() != null) {
                // the clone's entries have their own row types, so properties added to them stay on the clone
                kd.bos.dataentity.metadata.dynamicobject.DynamicProperty entry =
                    new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(property.getName(), "entry", property.getRefEntity());
                kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rows =
                    new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(property.getItemType().getName());
                rows.getPropertyMap().putAll(property.getItemType().getPropertyMap());
                entry.setItemType(rows);
                entry.setParent(copy);
                property = entry;
            }
            copy.getPropertyMap().put(property.getName(), property);
        }
        return copy;
    }

    public void registerSimpleProperty(kd.bos.entity.property.TextProp property) {
        registerProperty(property);
    }

    /** The entries of the entity by name, as entry types that register new properties on the entry's rows. */
    public java.util.Map<String, EntityType> getAllEntities() {
        java.util.Map<String, EntityType> entities = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property : getPropertyList()) {
            if ("entry".equals(property.getKind()) && property.getItemType() != null) {
                EntryType entry = new EntryType(property.getName()) {
                    @Override
                    public void registerProperty(kd.bos.dataentity.metadata.dynamicobject.DynamicProperty added) {
                        property.getItemType().registerProperty(added);
                    }
                };
                entities.put(property.getName(), entry);
            }
        }
        return entities;
    }

    /** The header fields by key; combo fields as ComboProp. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property : getPropertyList()) {
            if ("combo".equals(property.getKind())) {
                fields.put(property.getName(), new kd.bos.entity.property.ComboProp(property.getName()));
            } else if (!"entry".equals(property.getKind())) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /** The id of the application owning the entity: its form's "appId" in the metadata. */
    public String getAppId() {
        com.alibaba.fastjson.JSONObject form = kd.bos.host.Metadata.form(getName());
        return form == null ? null : form.getString("appId");
    }

    /**
     * The property of that name, typed as the field it is (a combo field as ComboProp with its items). A field
     * of kind "billstatus" in the form metadata comes as a status combo (BillStatusProp, with the options of
     * the metadata's "combos"), kept on this type.
     */
    @Override
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getProperty(String name) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property = super.getProperty(name);
        if (property != null && !(property instanceof kd.bos.entity.property.FieldProp) && !"entry".equals(property.getKind())) {
            getProperties();
            property = super.getProperty(name);
        }
        if (property != null && "billstatus".equals(property.getKind())
            && !(property instanceof kd.bos.entity.property.BillStatusProp)) {
            getProperties();
            property = super.getProperty(name);
            if (!(property instanceof kd.bos.entity.property.BillStatusProp)) {
                kd.bos.entity.property.BillStatusProp status = new kd.bos.entity.property.BillStatusProp(name, "billstatus", null);
                registerProperty(status);
                property = status;
            }
        }
        return property;
    }

    public kd.bos.dataentity.metadata.ISimpleProperty getPrimaryKey() {
        return () -> "id";
    }

    /** The header fields by key (as getAllFields). */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getFields() {
        return getAllFields();
    }
}
