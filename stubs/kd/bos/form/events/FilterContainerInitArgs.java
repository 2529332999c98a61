// Stand-in for the host platform's class of this name: the filter columns of a list's filter panel,
// handed to plugins before the panel shows.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    private final List<FilterColumn> fastFilterColumns = new ArrayList<>();

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }
}
