// Stand-in for the host platform's class of this name: a common filter column.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    private String fieldName;
    private kd.bos.dataentity.entity.LocaleString caption;
    private boolean multi;
    private boolean mustInput;
    private boolean custom;

    /** A column a plugin makes, named afterwards. */
    public CommonFilterColumn() {
        super(null);
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public String getFieldName() {
        return fieldName != null ? fieldName : super.getFieldName();
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }

    /** The options of the column, in place of those it had. */
    public void setComboItems(java.util.List<kd.bos.form.field.ComboItem> items) {
        getComboItems().clear();
        getComboItems().addAll(items);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    @Override
    public String toString() {
        return super.toString() + (getComboItems().isEmpty() ? "" : " options " + getComboItems());
    }
}
