// Stand-in for the host platform's class of this name: a control of the HR rule engine that holds a
// rule text (JSON) for a scene and a rule date; changes are printed.
package kd.bos.ext.hr.ruleengine.controls;

import kd.bos.form.control.Control;

public class RuleControl extends Control {
    private String value;
    private String scene;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        print("value", "= " + value);
    }

    public void setValueAndUpdateControl(String value) {
        setValue(value);
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public void setDate(String date) {
        print("value", "date = " + date);
    }
}
