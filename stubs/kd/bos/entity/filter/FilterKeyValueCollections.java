// Stand-in for the host platform's class of this name: the values chosen in one kind of filter (the fast filter, say).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterKeyValueCollections {
    private final List<Map<String, List<Object>>> values;

    public FilterKeyValueCollections(List<Map<String, List<Object>>> values) {
        this.values = values == null ? new ArrayList<>() : values;
    }

    public List<Map<String, List<Object>>> createFilterValuesList() {
        return new ArrayList<>(values);
    }
}
