// Stand-in for the host platform's class of this name: the columns of a list before it is built.
package kd.bos.form.events;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.list.ListColumn;

public class BeforeCreateListColumnsArgs {
    private final Map<String, ListColumn> columns = new LinkedHashMap<>();

    public BeforeCreateListColumnsArgs(Iterable<String> keys) {
        for (String key : keys) {
            columns.put(key, new ListColumn(key));
        }
    }

    public ListColumn getListColumn(String key) {
        return columns.computeIfAbsent(key, ListColumn::new);
    }

    public Map<String, ListColumn> getListColumns() {
        return columns;
    }
}
