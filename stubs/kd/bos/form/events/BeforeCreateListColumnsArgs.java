// Stand-in for the host platform's class of this name: the columns of a list before it is built.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import java.util.EventObject;

/**
 * Builds one ListColumn per key; getListColumn returns the first ListColumn with that field key or
 * appends a new one.
 */
public class BeforeCreateListColumnsArgs extends EventObject {
    private final List<IListColumn> columns = new ArrayList<>();

    public BeforeCreateListColumnsArgs(Iterable<String> keys) {
        super(keys);
        for (String key : keys) {
            columns.add(new ListColumn(key));
        }
    }

    public ListColumn getListColumn(String key) {
        for (IListColumn column : columns) {
            if (key.equals(column.getListFieldKey()) && column instanceof ListColumn) {
                return (ListColumn) column;
            }
        }
        ListColumn column = new ListColumn(key);
        columns.add(column);
        return column;
    }

    public List<IListColumn> getListColumns() {
        return columns;
    }

    private static final long serialVersionUID = 1L;

    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }

    public void setListColumns(List<IListColumn> listColumns) {
        columns.clear();
        columns.addAll(listColumns);
    }

}
