// Stand-in for the host platform's class of this name: the total of one list column.
package kd.bos.entity.list;

public class SummaryResult {
    private String fieldKey;
    private Object value;

    public SummaryResult(String fieldKey, Object value) {
        this.fieldKey = fieldKey;
        this.value = value;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
