// Stand-in for the host platform's class of this name: the columns a list is about to draw.
package kd.bos.form.events;

import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs {
    private List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public IListColumn getListColumn(String key) {
        for (IListColumn column : listColumns) {
            if (column.getListFieldKey().equals(key)) {
                return column;
            }
        }
        return null;
    }
}
