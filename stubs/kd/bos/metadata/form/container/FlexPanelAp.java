// Stand-in for the host platform's class of this name: a flex panel built at runtime,
// holding other controls.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;
import java.util.LinkedHashMap;

public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();
    private String direction;
    private String justifyContent;
    private String alignItems;
    private int grow;
    private int shrink;
    private boolean wrap;
    private boolean clickable;
    private LocaleString height;

    public List<ControlAp> getItems() {
        return items;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    @Override
    public Map<String, Object> createControl() {
        // Only the base key, name and colours plus the children's descriptions go into the map;
        // direction, grow, wrap and the other panel settings are never written into it.
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        // A panel with no children gets no "items" entry at all rather than an empty list.
        if (!children.isEmpty()) {
            control.put("items", children);
        }
        return control;
    }

    private String overflow;
    private boolean collapsible;
    private String customeStyles;

    public void setOverflow(String overflow) {
        this.overflow = overflow;
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    public void setCustomeStyles(String customeStyles) {
        this.customeStyles = customeStyles;
    }

    /** The panel as a container of its items' runtime controls. */
    @Override
    public Object buildRuntimeControl() {
        kd.bos.form.container.Container panel = new kd.bos.form.container.Container();
        panel.setKey(getKey());
        for (ControlAp item : items) {
            panel.getItems().add((kd.bos.form.control.Control) item.buildRuntimeControl());
        }
        return panel;
    }

    private LocaleString width;
    private String radius;
    private String id;
    private String alignContent;

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setAlignContent(String alignContent) {
        this.alignContent = alignContent;
    }
}
