// Stand-in for the host platform's class of this name: an entity type, with its properties.
// Unknown property names are allowed: a DynamicObject keeps any value given to it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    public void registerProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
    }

    public Map<String, DynamicProperty> getPropertyMap() {
        return properties;
    }

    public Collection<DynamicProperty> getPropertyList() {
        return properties.values();
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public String getPrimaryKeyName() {
        return "id";
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    public kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() {
        return new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection(properties.values());
    }

    public void addProperty(DynamicProperty property) {
        registerProperty(property);
    }
}
