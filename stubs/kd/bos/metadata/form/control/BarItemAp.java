// Stand-in for the host platform's class of this name: a toolbar button built at runtime.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp {
    private int buttonStyle;
    private String operationKey;
    private boolean commitValidate;

    public void setButtonStyle(int buttonStyle) {
        this.buttonStyle = buttonStyle;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setCommitValidate(boolean commitValidate) {
        this.commitValidate = commitValidate;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        // Only operationKey is added; buttonStyle and commitValidate never reach the description.
        control.put("operationKey", operationKey);
        return control;
    }
}
