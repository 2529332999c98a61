// Stand-in for the host platform's class of this name: a series of a chart, with its type and values.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class LineSeries {
    private final String name;
    private ChartType type = ChartType.line;
    private Object[] data;
    private String itemColor;
    private int yAxisIndex;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public LineSeries(String name) {
        this.name = name;
    }

    public void setType(ChartType type) {
        this.type = type;
    }

    public void setData(Number[] data) {
        this.data = data;
    }

    public void setItemColor(String itemColor) {
        this.itemColor = itemColor;
    }

    public void setYAxisIndex(int yAxisIndex) {
        this.yAxisIndex = yAxisIndex;
    }

    /**
     * Kept but left out of toString, so never printed, while the platform's series sends them to
     * the chart.
     */
    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    @Override
    public String toString() {
        return name + " " + type + " axis " + yAxisIndex + " " + itemColor + " " + (data == null ? "[]" : Arrays.toString(data));
    }
}
