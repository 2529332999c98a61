// Stand-in for the host platform's class of this name: a common filter column on a base-data field, with its default value.
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {
    private String defaultValue;

    public CommonBaseDataFilterColumn(String fieldName) {
        super(fieldName);
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        getDefaultValues().clear();
    }

    @Override
    public String toString() {
        return super.toString() + (defaultValue == null ? "" : " default '" + defaultValue + "'");
    }
}
