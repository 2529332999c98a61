// Stand-in for the host platform's class of this name: an axis of a chart, with its categories and options.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class Axis {
    private final String name;
    private final AxisType type;
    private String[] categorys;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public void setCategorys(String[] categorys) {
        this.categorys = categorys;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    @Override
    public String toString() {
        return name + " (" + type + (categorys == null ? "" : " " + Arrays.toString(categorys))
            + (props.containsKey("max") ? " " + props.get("min") + ".." + props.get("max") : "") + ")";
    }
}
