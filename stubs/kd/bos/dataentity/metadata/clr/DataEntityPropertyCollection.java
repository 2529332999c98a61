// Stand-in for the host platform's class of this name: the properties of an entity type, looked up by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public DataEntityPropertyCollection() {
    }

    public DataEntityPropertyCollection(Collection<? extends IDataEntityProperty> properties) {
        super(properties);
    }

    public boolean containsKey(String name) {
        for (IDataEntityProperty property : this) {
            if (name.equals(property.getName())) {
                return true;
            }
        }
        return false;
    }

    /** The property of a name, or null; a combo field not yet typed comes as a ComboProp. */
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (name.equals(property.getName())) {
                return property instanceof DynamicProperty && "combo".equals(((DynamicProperty) property).getKind())
                    && !(property instanceof kd.bos.entity.property.ComboProp)
                    ? new kd.bos.entity.property.ComboProp(name) : property;
            }
        }
        return null;
    }

    public boolean tryGetValue(String name, kd.bos.dataentity.RefObject<Object> value) {
        IDataEntityProperty property = get(name);
        value.setValue(property);
        return property != null;
    }
}
