// Stand-in for the host platform's class of this name: a combo field; its items may be set at run time.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        print("items", "= " + comboItems);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
