// Stand-in for the host platform's class of this name: the filter of a report query: the filter panel's values by
// field key (basedata as rows, read as their id) and the extra filters a citing page hands over.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * In this stub getLong reads a row as its primary key, parses other text and gives 0 for null or
 * empty; getInt casts that long; getDate and getDynamicObject give null for other types.
 */
public class FilterInfo {
    private final Map<String, Object> items = new LinkedHashMap<>();
    private List<QFilter> qFilters = new ArrayList<>();

    public void addFilterItem(String key, Object value) {
        items.put(key, value);
    }

    public Map<String, Object> getItems() {
        return items;
    }

    public Object getValue(String key) {
        return items.get(key);
    }

    public String getString(String key) {
        Object value = items.get(key);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        Object value = items.get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public Date getDate(String key) {
        Object value = items.get(key);
        return value instanceof Date ? (Date) value : null;
    }

    public DynamicObject getDynamicObject(String key) {
        Object value = items.get(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    @Override
    public String toString() {
        return "FilterInfo" + items + qFilters;
    }
}
