// Stand-in for the host platform's class of this name: the design of a control built at runtime;
// createControl gives the control's description that is sent to the browser.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    private String key;
    private LocaleString name;
    private String foreColor;
    private String backColor;
    private Style style;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public Style getStyle() {
        return style;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        if (name != null) {
            control.put("name", name.getLocaleValue());
        }
        if (foreColor != null) {
            control.put("foreColor", foreColor);
        }
        if (backColor != null) {
            control.put("backColor", backColor);
        }
        return control;
    }

    /** The runtime control of this layout. */
    public Object buildRuntimeControl() {
        kd.bos.form.control.Control control = new kd.bos.form.control.Control();
        control.setKey(key);
        return control;
    }
}
