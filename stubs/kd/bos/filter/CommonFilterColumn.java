// Stand-in for the host platform's class of this name: a common filter column.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    private final java.util.List<kd.bos.form.field.ComboItem> comboItems = new java.util.ArrayList<>();

    public java.util.List<kd.bos.form.field.ComboItem> getComboItems() {
        return comboItems;
    }
}
