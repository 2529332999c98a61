// Stand-in for the host platform's class of this name: the properties of an entity type, looked up by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {
    private static final long serialVersionUID = 1L;

    public DataEntityPropertyCollection(Collection<DynamicProperty> properties) {
        super(properties);
    }

    public boolean containsKey(String name) {
        for (DynamicProperty property : this) {
            if (property.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** The property of a name, or null; a combo field comes as a ComboProp. */
    public DynamicProperty get(String name) {
        for (DynamicProperty property : this) {
            if (property.getName().equals(name)) {
                return "combo".equals(property.getKind()) && !(property instanceof kd.bos.entity.property.ComboProp)
                    ? new kd.bos.entity.property.ComboProp(name) : property;
            }
        }
        return null;
    }
}
