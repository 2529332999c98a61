// Stand-in for the host platform's class of this name: a date range column of a filter panel.
package kd.bos.filter;

public class CommonDateFilterColumn extends FilterColumn {
    public CommonDateFilterColumn(String fieldName, Object defaultValue) {
        super(fieldName, defaultValue);
    }
}
