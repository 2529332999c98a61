// Stand-in for the host platform's class of this name: a panel that holds other controls.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    private boolean collapse;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
        print("collapse", String.valueOf(collapse));
    }

    private final java.util.List<Control> items = new java.util.ArrayList<>();

    public java.util.List<Control> getItems() {
        return items;
    }

    public void deleteControls(String... keys) {
        // Only prints here; the platform removes these controls from the form.
        print("controls", "deleted " + String.join(",", keys));
    }

    public void addControls(java.util.List<java.util.Map<String, Object>> controls) {
        for (java.util.Map<String, Object> control : controls) {
            print("controls", "added " + control);
        }
    }

    /** A click on the panel, as the user's: its click listeners run. */
    public void click() {
        for (kd.bos.form.control.events.ClickListener listener : new java.util.ArrayList<>(getClickListeners())) {
            listener.click(new java.util.EventObject(this));
        }
    }
}
