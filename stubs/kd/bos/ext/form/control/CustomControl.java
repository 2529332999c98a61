// Stand-in for the host platform's class of this name: a custom (browser-side) control; the data
// sent to it is kept and printed.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    /**
     * Prints the data here; no browser receives it.
     */
    public void setData(Object data) {
        this.data = data;
        if (data instanceof java.util.Map) {
            java.util.Map<Object, Object> shown = new java.util.TreeMap<>();
            for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) data).entrySet()) {
                if (!"date".equals(e.getKey())) {
                    shown.put(e.getKey(), e.getValue());
                }
            }
            print("custom", key + " " + shown);
        } else {
            print("custom", key + " " + data);
        }
    }

    public Object getData() {
        return data;
    }
}
