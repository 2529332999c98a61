// Stand-in for the host platform's class of this name: the values chosen in a list's filter container, by kind (fastfilter, customfilter, schemefilter).
package kd.bos.entity.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterValue {
    private final Map<String, List<Map<String, List<Object>>>> values = new HashMap<>();

    public void put(String kind, List<Map<String, List<Object>>> filters) {
        values.put(kind, filters);
    }

    public Map<String, List<Map<String, List<Object>>>> createMapFilterValues() {
        return new HashMap<>(values);
    }

    /** The values of the fast filter. */
    public FilterKeyValueCollections getFastFilterValues() {
        return new FilterKeyValueCollections(values.get("fastfilter"));
    }
}
