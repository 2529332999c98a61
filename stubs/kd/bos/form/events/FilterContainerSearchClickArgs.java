// Stand-in for the host platform's class of this name: the user searched with the list's filter bar.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {
    private final Map<String, List<Object>> currentCommonFilter;
    private final Map<String, Object> filterValues;

    public FilterContainerSearchClickArgs(Map<String, List<Object>> currentCommonFilter, Map<String, Object> filterValues) {
        this.currentCommonFilter = currentCommonFilter;
        this.filterValues = filterValues;
    }

    /** The filter-bar field just searched: "FieldName" and "Value" lists. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    /** All filter-bar values: "customfilter" holds one such map per field. */
    public Map<String, Object> getFilterValues() {
        return filterValues;
    }

    /** The search event of the filter bar, with its filter values by group. */
    public SearchClickEvent getSearchClickEvent() {
        return new SearchClickEvent();
    }

    public class SearchClickEvent {
        @SuppressWarnings("unchecked")
        public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
            return (Map<String, List<Map<String, List<Object>>>>) (Map<String, ?>) filterValues;
        }
    }
}
