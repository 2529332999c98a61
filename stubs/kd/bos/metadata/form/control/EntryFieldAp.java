// Stand-in for the host platform's class of this name: the layout of one column of an entry grid.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;

public class EntryFieldAp {
    private String id;
    private String key;
    private LocaleString name;
    private String lock;
    private boolean hidden;
    private Field field;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public Field getField() {
        return field;
    }

    public void setBackColor(String backColor) {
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
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> column = new java.util.LinkedHashMap<>();
        column.put("id", key);
        column.put("caption", name == null ? key : name.toString());
        column.put("lock", lock);
        column.put("hidden", hidden);
        return column;
    }
}
