// Stand-in for the host platform's class of this name: a filter grid: the columns offered, the
// condition the user builds (its state), and the pickers of its reference columns.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.host.Host;

public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private String entityNumber;

    public FilterGridState getFilterGridState() {
        return state;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
        List<String> captions = new ArrayList<>();
        for (Map<String, Object> column : filterColumns) {
            captions.add(column.get("fieldName") + " " + column.get("fieldCaption"));
        }
        Host.print("filter", key + " columns " + captions);
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** Shows a condition in the grid. */
    public void SetValue(FilterCondition condition) {
        state.setState(condition);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeFilterF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    /** What the grid holds: the condition the user built. */
    public static class FilterGridState {
        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }

        public void setState(FilterCondition condition) {
            this.condition = condition == null ? new FilterCondition() : condition;
        }
    }
}
