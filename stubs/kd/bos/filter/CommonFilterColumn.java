// Stand-in for the host platform's class of this name: a common filter column and its default value.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    private String defaultValue;

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
