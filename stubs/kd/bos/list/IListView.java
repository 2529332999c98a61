// Stand-in for the host platform's class of this name: a list form.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    ListSelectedRow getCurrentSelectedRowInfo();

    String getBillFormId();

    void refresh();

    void clearSelection();

    /** The primary key of the row that has the focus: the current selected row. */
    default Object getFocusRowPkId() {
        kd.bos.entity.datamodel.ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }
}
