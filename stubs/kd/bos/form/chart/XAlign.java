// Stand-in for the host platform's class of this name: chart option values.
package kd.bos.form.chart;

public enum XAlign {
    left, center, right
}
