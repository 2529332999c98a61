// Stand-in for the host platform's class of this name: the user clicked a row of a list.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ListRowClickEvent extends EventObject {
    private final ListSelectedRow currentListSelectedRow;
    private boolean cancel;

    public ListRowClickEvent(Object source, ListSelectedRow row) {
        super(source);
        this.currentListSelectedRow = row;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    /**
     * Each call builds a new collection holding only the clicked row, or no rows when that row is
     * null.
     */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedRowCollection() {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        if (currentListSelectedRow != null) {
            rows.add(currentListSelectedRow);
        }
        return rows;
    }
}
