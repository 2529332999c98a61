// Stand-in for the host platform's class of this name: the field a column sums into, and how.
package kd.bos.entity;

public class SummaryToField {
    private String fieldId;
    private String fieldKey;
    private String fieldName;
    private int sumType;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getSumType() {
        return sumType;
    }

    public void setSumType(int sumType) {
        this.sumType = sumType;
    }
}
