// Stand-in for the host platform's class of this name: the grid of a list form; its selection is the list's.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private String entityId;
    private String billFormId;

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return ((IListView) getView()).getCurrentSelectedRowInfo();
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    private final java.util.List<kd.bos.form.events.SetFilterListener> setFilterListeners = new java.util.ArrayList<>();

    private final kd.bos.list.ListFilterParameter filterParameter = new kd.bos.list.ListFilterParameter();

    private String orderBy;

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public kd.bos.entity.EntityType getEntityType() {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(entityId);
    }

    public void addSetFilterListener(kd.bos.form.events.SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public java.util.List<kd.bos.form.events.SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    public kd.bos.list.ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** The number of rows the list shows with its current filters. */
    public int queryBillDataCount() {
        return ((kd.bos.mvc.list.AbstractListView) getView()).getRows().size();
    }

    private final java.util.List<kd.bos.list.plugin.AbstractListPlugin> rowClickListeners = new java.util.ArrayList<>();

    /** A list plugin that listens to row clicks of the grid. */
    public void addListRowClickListener(kd.bos.list.plugin.AbstractListPlugin listener) {
        rowClickListeners.add(listener);
    }

    /** Binds the grid again: the list reloads with its filters (setFilter runs again). */
    public void bindData(Object bindingContext) {
        ((kd.bos.mvc.list.AbstractListView) getView()).refresh();
    }

    private final kd.bos.form.control.AbstractGrid.GridState entryState = new kd.bos.form.control.AbstractGrid.GridState();

    public kd.bos.form.control.AbstractGrid.GridState getEntryState() {
        return entryState;
    }

    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> cellStyles) {
        for (kd.bos.entity.report.CellStyle style : cellStyles) {
            kd.bos.host.Host.print("cellstyle", style.toString());
        }
    }

    private ListSelectedRow currentSelectedRowInfo;

    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        this.currentSelectedRowInfo = row;
    }

    /** The primary key of the row that has the focus (the row last focused, else the first selected one), or null. */
    public Object getFocusRowPkId() {
        ListSelectedRow row = currentSelectedRowInfo != null ? currentSelectedRowInfo : getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }
}
