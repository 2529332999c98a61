// Stand-in for the host platform's class of this name: rows of field values for batchCreateNewEntryRow.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            row(i).put(field, values[i]);
        }
    }

    public TableValueSetter addRow(Object... values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            row.put(fields.get(i), values[i]);
        }
        rows.add(row);
        return this;
    }

    public void set(String field, Object value, int row) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
        row(row).put(field, value);
    }

    private Map<String, Object> row(int index) {
        while (rows.size() <= index) {
            rows.add(new LinkedHashMap<>());
        }
        return rows.get(index);
    }

    public int getCount() {
        return rows.size();
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void set(String field, Object value, int[] rows) {
        for (int row : rows) {
            set(field, value, row);
        }
    }
}
