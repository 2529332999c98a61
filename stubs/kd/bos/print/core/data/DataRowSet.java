// Stand-in for the host platform's class of this name: one row of a print data source, its fields by name.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataRowSet {
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public void put(String name, Object field) {
        fields.put(name, field);
    }

    public Object getField(String name) {
        return fields.get(name);
    }
}
