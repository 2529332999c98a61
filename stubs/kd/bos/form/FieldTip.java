// Stand-in for the host platform's class of this name: a tip shown at a field (a required-field
// message, or its removal).
package kd.bos.form;

public class FieldTip {
    private boolean success;
    private String fieldKey;
    private String tip;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
