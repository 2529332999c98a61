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

    @Override
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getProperty(String name) {
        return (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) super.getProperty(name);
    }

    /** The properties; those the metadata lists under "mustInput" are required. */
    public kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() {
        java.util.List<Object> must = kd.bos.host.Metadata.form(getName()) == null ? null
            : kd.bos.host.Metadata.form(getName()).getJSONArray("mustInput");
        kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection properties = new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection();
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property : getPropertyList()) {
            boolean required = must != null && must.contains(property.getName());
            properties.add("ref".equals(property.getKind())
                ? new kd.bos.entity.property.BasedataProp(property.getName(), property.getRefEntity(), required)
                : new kd.bos.entity.property.FieldProp(property.getName(), property.getKind(), required));
        }
        return properties;
    }

    public kd.bos.dataentity.metadata.ISimpleProperty getPrimaryKey() {
        return () -> "id";
    }

    /** The display name: the metadata's "name", else the entity id. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        com.alibaba.fastjson.JSONObject form = kd.bos.host.Metadata.form(getName());
        return new kd.bos.dataentity.entity.LocaleString(form == null || form.getString("name") == null ? getName() : form.getString("name"));
    }
}
