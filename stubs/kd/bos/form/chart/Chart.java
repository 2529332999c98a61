// Stand-in for the host platform's class of this name: a chart control; refresh sends what was built in
// this request to the browser, which the runner prints (axes and series).
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Chart extends Control {
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final List<LineSeries> series = new ArrayList<>();
    private final Map<String, Object> tooltip = new LinkedHashMap<>();
    private final List<Object> funcPaths = new ArrayList<>();

    /**
     * This and the tooltip, legend and margin setters do nothing in this stub, and refresh prints
     * no tooltip, while the platform's chart sends these options to the browser.
     */
    public void setMerge(boolean merge) {
    }

    public void addTooltip(String key, Object value) {
        tooltip.put(key, value);
    }

    public void setShowTooltip(boolean show) {
    }

    public void addFuncPath(List<Object> path) {
        funcPaths.add(path);
    }

    public void setShowLegend(boolean show) {
    }

    public void setLegendAlign(XAlign x, YAlign y) {
    }

    public void setMargin(Position position, String value) {
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    public LineSeries createLineSeries(String name) {
        LineSeries line = new LineSeries(name);
        series.add(line);
        return line;
    }

    public void refresh() {
        print("chart", getKey() + " x " + xAxes + " y " + yAxes);
        for (LineSeries line : series) {
            print("series", line.toString());
        }
        xAxes.clear();
        yAxes.clear();
        series.clear();
    }
}
