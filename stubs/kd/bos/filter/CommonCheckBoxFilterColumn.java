// Stand-in for the host platform's class of this name: a check-box column of a filter panel.
package kd.bos.filter;

public class CommonCheckBoxFilterColumn extends FilterColumn {
    public CommonCheckBoxFilterColumn(String fieldName, Object defaultValue) {
        super(fieldName, defaultValue);
    }
}
