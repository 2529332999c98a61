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

    private String entryKey;
    private kd.bos.entity.datamodel.IDataModel model;

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryControlKey(String entryControlKey) {
        this.entryKey = entryControlKey;
    }

    public void setFieldKey(String fieldKey) {
        this.key = fieldKey;
    }

    public void setModel(kd.bos.entity.datamodel.IDataModel model) {
        this.model = model;
    }

    private boolean flatField;

    public void setFlatField(boolean flatField) {
        this.flatField = flatField;
    }

    public boolean isFlatField() {
        return flatField;
    }

    /** The value this editor shows in the row of the binding. */
    public Object getBindingValue(kd.bos.form.BindingContext context) {
        Object row = context.getDataEntity();
        return row instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) row).get(key) : null;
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
