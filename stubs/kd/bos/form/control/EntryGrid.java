// Stand-in for the host platform's class of this name: the grid of an entry; its selected rows
// are the ones the runner's selectrows verb chose, else the entry's current row.
package kd.bos.form.control;

import kd.bos.host.Forms;

public class EntryGrid extends Control {
    private int[] selected;

    public String getEntryKey() {
        return key;
    }

    public int[] getSelectRows() {
        if (selected == null) {
            int[] chosen = Forms.peekEntryRows(key);
            if (chosen.length > 0) {
                return chosen;
            }
            int current = view.getModel().getEntryCurrentRowIndex(key);
            return current < 0 ? new int[0] : new int[] {current};
        }
        return selected;
    }

    public void selectRows(int row) {
        selectRows(new int[] {row});
    }

    public void selectRows(int[] rows) {
        selected = rows;
        Forms.selectEntryRows(key, rows);
    }

    private final java.util.List<kd.bos.entity.datamodel.events.PackageDataListener> packageDataListeners = new java.util.ArrayList<>();
    private final java.util.List<kd.bos.form.control.events.EntryGridBindDataListener> bindListeners = new java.util.ArrayList<>();
    private final java.util.List<kd.bos.form.control.events.EntryGridSetRowDataListener> setRowListeners = new java.util.ArrayList<>();

    public void addPackageDataListener(kd.bos.entity.datamodel.events.PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public java.util.List<kd.bos.entity.datamodel.events.PackageDataListener> getPackageDataListeners() {
        return packageDataListeners;
    }

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public void addSetRowDataListener(kd.bos.form.control.events.EntryGridSetRowDataListener listener) {
        setRowListeners.add(listener);
    }

    /** Forgets the rows selected in the grid. */
    public void clearEntryState() {
        selected = null;
        Forms.selectedEntryRows(key);
    }

    /** Hides operation links of the operation column in one row. */
    public void hideOperateItems(String columnKey, int row, java.util.List<String> operationKeys) {
        print("hide", columnKey + "[" + row + "] " + operationKeys);
    }

    private final java.util.List<kd.bos.form.events.HyperLinkClickListener> hyperLinkListeners = new java.util.ArrayList<>();

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** The user clicked the hyperlink cell of a field in a row. */
    public void hyperLinkClick(String fieldName, int row) {
        for (kd.bos.form.events.HyperLinkClickListener listener : hyperLinkListeners) {
            listener.hyperLinkClick(new kd.bos.form.events.HyperLinkClickEvent(this, fieldName, row));
        }
    }

    public EntryState getEntryState() {
        return new EntryState(this);
    }

    private final java.util.List<Control> items = new java.util.ArrayList<>();
    private int pageRow = 50;
    private boolean splitPage;

    public void setEntryKey(String entryKey) {
        setKey(entryKey);
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public java.util.List<Control> getItems() {
        return items;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    /** Sets the page size; a split-page grid then loads its first page (onFetchPageData). */
    public void setPageRows(int pageRows) {
        this.pageRow = pageRows;
        if (splitPage && onFetchPageData(1, pageRows)) {
            print("page", "1 of " + getRowCount() + " rows: " + getModel().getEntryEntity(key).size() + " shown");
        }
    }

    protected kd.bos.entity.datamodel.IDataModel getModel() {
        return view.getModel();
    }

    /** Loads one page (1-based) of a split-page grid; true when the page was loaded. */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return false;
    }

    /** The number of rows of a split-page grid. */
    protected int getRowCount() {
        return getModel().getEntryEntity(key).size();
    }
}
