// Stand-in for the host platform's class of this name: the filter panel of a list; it keeps the filter values chosen.
package kd.bos.filter;

import kd.bos.entity.filter.FilterValue;
import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    private final FilterValue cachedFilterValues = new FilterValue();

    public FilterValue getCachedFilterValues() {
        return cachedFilterValues;
    }

    private final java.util.List<kd.bos.form.control.events.FilterContainerInitListener> initListeners = new java.util.ArrayList<>();

    public void addFilterContainerInitListener(kd.bos.form.control.events.FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public java.util.List<kd.bos.form.control.events.FilterContainerInitListener> getFilterContainerInitListeners() {
        return initListeners;
    }

    private final java.util.List<SearchClickListener> searchClickListeners = new java.util.ArrayList<>();

    public void addSearchClickListener(SearchClickListener listener) {
        searchClickListeners.add(listener);
    }
}
