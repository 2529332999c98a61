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

    public void setFocus(boolean focus) {
        print("focus", String.valueOf(focus));
    }

    /** Enables or disables the field, in one entry row or (row -1) on the header. */
    public void setEnable(String lockKey, boolean enable, int row) {
        if (row < 0) {
            view.setEnable(enable, key);
        } else {
            view.setEnable(enable, row, key);
        }
    }
}
