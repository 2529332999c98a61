// Stand-in for the host platform's class of this name: the editor of a combo field; tips added to it are shown.
package kd.bos.form.field;

import kd.bos.entity.Tips;
import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    /** Enables or disables the field in one entry row. */
    public void setEnable(String lockKey, boolean enable, int row) {
        view.setEnable(enable, row, key);
    }

    public void addTips(Tips tips) {
        print("tips", (tips.getTriggerType() == null ? "" : "(" + tips.getTriggerType() + ") ")
            + (tips.getContent() == null ? "" : tips.getContent().getLocaleValue()));
    }

    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        print("items", "= " + comboItems);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
