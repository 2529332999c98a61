// Stand-in for the host platform's class of this name: the design metadata of a flex panel, turned
// into a control configuration that the form draws.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class FlexPanelAp {
    private String key;
    private String id;
    private LocaleString width;
    private boolean wrap;
    private String direction;
    private String alignContent;
    private String alignItems;
    private String justifyContent;
    private final List<FlexPanelAp> items = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setAlignContent(String alignContent) {
        this.alignContent = alignContent;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public List<FlexPanelAp> getItems() {
        return items;
    }

    /** The control configuration: key, layout and the keys of the panels inside. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("id", id);
        control.put("width", width == null ? null : width.toString());
        control.put("wrap", wrap);
        control.put("direction", direction);
        control.put("alignContent", alignContent);
        control.put("alignItems", alignItems);
        control.put("justifyContent", justifyContent);
        List<String> keys = new ArrayList<>();
        for (FlexPanelAp item : items) {
            keys.add(item.getKey());
        }
        control.put("items", keys);
        return control;
    }
}
