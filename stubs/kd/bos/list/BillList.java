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
        if (!(getView() instanceof IListView)) {
            return gridSelection;
        }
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

    public kd.bos.list.ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** The number of rows the list shows with its current filters. */
    public int queryBillDataCount() {
        if (!(getView() instanceof kd.bos.mvc.list.AbstractListView)) {
            return gridRows().size();
        }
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

    // A grid on a form (not the list form's own grid): its rows, selection and listeners are its own.
    private java.util.List<kd.bos.dataentity.entity.DynamicObject> gridRows;
    private ListSelectedRowCollection gridSelection = new ListSelectedRowCollection();
    private final java.util.List<java.util.function.Consumer<java.util.EventObject>> selectAllListeners = new java.util.ArrayList<>();
    private final java.util.List<java.util.function.Consumer<java.util.EventObject>> clearSelectionListeners = new java.util.ArrayList<>();
    private final java.util.List<kd.bos.entity.datamodel.events.PackageDataListener> packageDataListeners = new java.util.ArrayList<>();
    private boolean indexMode;
    private String queryType;

    public void setIndexMode(boolean indexMode) {
        this.indexMode = indexMode;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public void addListRowSelectAllListeners(java.util.function.Consumer<java.util.EventObject> listener) {
        selectAllListeners.add(listener);
    }

    public void addClearSelectionListener(java.util.function.Consumer<java.util.EventObject> listener) {
        clearSelectionListeners.add(listener);
    }

    public void addPackageDataListener(kd.bos.entity.datamodel.events.PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /**
     * The grid's rows, read once: rows of its entity (the form metadata's "grids": key -> entity,
     * columns, textColumns) that pass the filters of its setFilter listeners; printed with their
     * cells, a text column's cell as the package-data listeners give it.
     */
    public java.util.List<kd.bos.dataentity.entity.DynamicObject> gridRows() {
        if (gridRows == null) {
            com.alibaba.fastjson.JSONObject grid = kd.bos.host.Metadata.form(getView().getFormShowParameter().getFormId())
                .getJSONObject("grids").getJSONObject(key);
            if (entityId == null) {
                entityId = grid.getString("entity");
            }
            kd.bos.form.events.SetFilterEvent event = new kd.bos.form.events.SetFilterEvent(this, new java.util.ArrayList<>(), orderBy, null);
            for (kd.bos.form.events.SetFilterListener listener : setFilterListeners) {
                listener.setFilter(event);
            }
            gridRows = kd.bos.host.Store.query(entityId, event.getQFilters().toArray(new kd.bos.orm.query.QFilter[0]), event.getOrderBy());
            kd.bos.host.Host.print("grid", key + ": " + gridRows.size() + " rows");
            for (kd.bos.dataentity.entity.DynamicObject row : gridRows) {
                StringBuilder line = new StringBuilder(key + " id=" + row.getPkValue());
                for (Object column : grid.getJSONArray("columns")) {
                    line.append(' ').append(column).append('=').append(row.get(column.toString()));
                }
                for (Object column : grid.getJSONArray("textColumns") == null ? new com.alibaba.fastjson.JSONArray() : grid.getJSONArray("textColumns")) {
                    kd.bos.entity.datamodel.events.PackageDataEvent cell = new kd.bos.entity.datamodel.events.PackageDataEvent(
                        new kd.bos.entity.list.column.DynamicTextColumnDesc(column.toString()), row, "");
                    for (kd.bos.entity.datamodel.events.PackageDataListener listener : packageDataListeners) {
                        listener.packageData(cell);
                    }
                    line.append(' ').append(column).append('=').append(cell.getFormatValue());
                }
                kd.bos.host.Host.print("row", line.toString());
            }
        }
        return gridRows;
    }

    /** Reads the grid's rows again (the view updates the grid). */
    public void reloadGrid() {
        gridRows = null;
        gridRows();
    }

    public void selectRows(int[] indexes) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (int index : indexes) {
            rows.add(new ListSelectedRow(gridRows().get(index).getPkValue()));
        }
        gridSelection = rows;
    }

    public void selectAllRows() {
        int[] all = new int[gridRows().size()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        selectRows(all);
    }

    /**
     * The user selects these rows of the grid: a click on each row (listRowClick); all of them: the
     * select-all listeners; none: the clear-selection listeners.
     */
    public void userSelect(java.util.List<Object> pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        gridSelection = rows;
        if (pks.isEmpty()) {
            clearSelectionListeners.forEach(listener -> listener.accept(new java.util.EventObject(this)));
        } else if (pks.size() == gridRows().size() && pks.size() > 1) {
            selectAllListeners.forEach(listener -> listener.accept(new java.util.EventObject(this)));
        } else {
            for (Object pk : pks) {
                for (kd.bos.list.plugin.AbstractListPlugin listener : rowClickListeners) {
                    if (listener instanceof kd.bos.list.events.ListRowClickListener) {
                        ((kd.bos.list.events.ListRowClickListener) listener).listRowClick(
                            new kd.bos.list.events.ListRowClickEvent(this, new ListSelectedRow(pk)));
                    }
                }
            }
        }
    }

    /** The primary key of the row that has the focus (the row last focused, else the first selected one), or null. */
    public Object getFocusRowPkId() {
        ListSelectedRow row = currentSelectedRowInfo != null ? currentSelectedRowInfo : getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }
}
