// Stand-in for the host platform's class of this name: the layout of a field built at runtime; its
// description holds the field's editor under "item".
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {
    private String id;
    private LocaleString width;
    private String fieldForeColor;
    private int fieldFontSize;
    private RadioField field;

    public void setId(String id) {
        this.id = id;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setFieldForeColor(String fieldForeColor) {
        this.fieldForeColor = fieldForeColor;
    }

    public void setFieldFontSize(int fieldFontSize) {
        this.fieldFontSize = fieldFontSize;
    }

    public void setField(RadioField field) {
        this.field = field;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        Map<String, Object> item = field.createEditor();
        item.put("fc", fieldForeColor);
        control.put("item", item);
        return control;
    }
}
