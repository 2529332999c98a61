// Stand-in for the host platform's class of this name: the layout of one column of an entry grid.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp {
    private String lock;
    private boolean hidden;
    private Field field;

    public void setId(String id) {
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public Field getField() {
        return field;
    }

    public void setHyperlink(boolean hyperlink) {
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
    }

    public void setWidth(LocaleString width) {
    }

    public void setTextAlign(String textAlign) {
    }

    public void setQuickAddNew(boolean quickAddNew) {
    }

    /** The column as the client gets it. */
    @Override
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> column = super.createControl();
        column.put("lock", lock);
        column.put("hidden", hidden);
        return column;
    }

    /** The field editor of this column. */
    @Override
    public Object buildRuntimeControl() {
        kd.bos.form.field.FieldEdit edit = new kd.bos.form.field.FieldEdit();
        edit.setKey(getKey());
        return edit;
    }

    private kd.bos.entity.Tips ctlTips;

    /** The column head's tip. */
    public void setCtlTips(kd.bos.entity.Tips ctlTips) {
        this.ctlTips = ctlTips;
    }
}
