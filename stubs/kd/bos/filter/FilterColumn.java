// Stand-in for the host platform's class of this name: one field of a list's filter bar, with its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> values) {
        this.defaultValues = new ArrayList<>(values);
    }

    public void setDefaultValues(Object[] values) {
        this.defaultValues = new ArrayList<>(Arrays.asList(values));
    }

    @Override
    public String toString() {
        return fieldName + "=" + defaultValues;
    }

    private final List<kd.bos.form.field.ComboItem> comboItems = new ArrayList<>();

    /** The options of a combo field's filter. */
    public List<kd.bos.form.field.ComboItem> getComboItems() {
        return comboItems;
    }

    private Object defaultValue;

    public Object getDefaultValue() {
        return defaultValue;
    }

    public FilterColumn(String fieldName, Object defaultValue) {
        this.fieldName = fieldName;
        this.defaultValue = defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

}
