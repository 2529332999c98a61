// Stand-in for the host platform's class of this name: a combo field property with its options.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        super("combo");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    public ComboProp(String name) {
        super("combo");
        setName(name);
    }

    public ComboProp(String name, String kind, String refEntity) {
        super(name, kind, refEntity);
    }

    /** The caption of the item of that value; the value itself when no item has it. */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(value)) {
                return item.getName().toString();
            }
        }
        return value;
    }
}
