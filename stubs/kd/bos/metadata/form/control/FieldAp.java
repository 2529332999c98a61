// Stand-in for the host platform's class of this name: the layout of a field placed on a panel,
// built at runtime; a radio field's description holds the field's editor under "item".
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.RadioField;

public class FieldAp extends EntryFieldAp {
    private String id;
    private LocaleString width;
    private String fieldForeColor;
    private int fieldFontSize;
    private RadioField radioField;

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setFontSize(int fontSize) {
    }

    public void setFieldForeColor(String fieldForeColor) {
        this.fieldForeColor = fieldForeColor;
    }

    public void setFieldFontSize(int fieldFontSize) {
        this.fieldFontSize = fieldFontSize;
    }

    public void setField(RadioField field) {
        this.radioField = field;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (radioField != null) {
            Map<String, Object> item = radioField.createEditor();
            item.put("fc", fieldForeColor);
            control.put("item", item);
        }
        return control;
    }
}
