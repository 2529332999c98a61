// Stand-in for the host platform's class of this name: a button.
package kd.bos.form.control;

public class Button extends Control {

    /** Clicks the button: its click listeners run. */
    public void click() {
        for (kd.bos.form.control.events.ClickListener listener : new java.util.ArrayList<>(getClickListeners())) {
            listener.click(new java.util.EventObject(this));
        }
    }

    public void setCustomeStyles(String styles) {
        print("style", styles);
    }
}
