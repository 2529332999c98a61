// Stand-in for the host platform's class of this name: a button built at runtime.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp {
    private String parentId;

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "button");
        control.put("parentid", parentId);
        return control;
    }
}
