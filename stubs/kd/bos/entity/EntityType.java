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

    /** The entity's name for users: its "caption" in the form metadata of that id, else its name. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        com.alibaba.fastjson.JSONObject form = kd.bos.host.Metadata.form(getName());
        String caption = form == null ? null : form.getString("caption");
        return new kd.bos.dataentity.entity.LocaleString(caption == null ? getName() : caption);
    }
}
