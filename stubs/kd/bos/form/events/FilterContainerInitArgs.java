// Stand-in for the host platform's class of this name: the filter bar's columns as a list opens.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> fastFilterColumns = new ArrayList<>();

    public FilterContainerInitArgs(List<String> common, List<String> fast) {
        for (String key : common) {
            commonFilterColumns.add(key.contains(".") ? new kd.bos.filter.CommonBaseDataFilterColumn(key) : new FilterColumn(key));
        }
        for (String key : fast) {
            fastFilterColumns.add(new FilterColumn(key));
        }
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn column : commonFilterColumns) {
            if (column.getFieldName().equals(fieldName)) {
                return column;
            }
        }
        for (FilterColumn column : fastFilterColumns) {
            if (column.getFieldName().equals(fieldName)) {
                return column;
            }
        }
        return null;
    }

    private final FilterContainerInitEvent event = new FilterContainerInitEvent();

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    public static class FilterContainerInitEvent {
        private final List<FilterColumn> commonFilterColumns = new ArrayList<>();

        public List<FilterColumn> getCommonFilterColumns() {
            return commonFilterColumns;
        }
    }
}
