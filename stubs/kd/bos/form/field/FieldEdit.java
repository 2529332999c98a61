// Stand-in for the host platform's class of this name: the editor of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    public String getFieldKey() {
        return key;
    }

    public void setMustInput(boolean mustInput) {
        if (this.mustInput != mustInput) {
            print("mustinput", String.valueOf(mustInput));
        }
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /** Enables or disables this field's cell in one entry row. */
    public void setEnable(String key, boolean value, int row) {
        view.setEnable(value, row, getFieldKey());
    }

    public void setFocus(boolean focus) {
        print("focus", String.valueOf(focus));
    }
}
