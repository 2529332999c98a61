// Stand-in for the host platform's class of this name: a combo field and its fixed items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    private final List<Object> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name, "combo", null);
    }

    /** The items fixed in the design (the stand-in's metadata declares none). */
    public List<Object> getComboItems() {
        return comboItems;
    }
}
