// Stand-in for the host platform's class of this name: one column of a list's filter panel.
package kd.bos.filter;

public class FilterColumn {
    private String fieldName;
    private Object defaultValue;

    public FilterColumn(String fieldName, Object defaultValue) {
        this.fieldName = fieldName;
        this.defaultValue = defaultValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    private java.util.List<Object> defaultValues;

    public void setDefaultValues(java.util.List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public java.util.List<Object> getDefaultValues() {
        return defaultValues;
    }
}
