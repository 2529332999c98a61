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
        int[] chosen = Forms.peekEntryRows(key);
        if (chosen.length > 0) {
            return chosen;
        }
        if (selected == null) {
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

    public void selectRows(int[] rows, int focusRow) {
        // focusRow is ignored here; the platform also moves the focus to that row.
        selectRows(rows);
    }

    private final java.util.List<Control> items = new java.util.ArrayList<>();

    /** The field editors of the grid's columns. */
    public java.util.List<Control> getItems() {
        return items;
    }

    /** Selects one row; the flag (scroll it into view) changes nothing here. */
    public void selectRows(int row, boolean isFocus) {
        print("select", "row " + row);
        selectRows(row);
    }

    private final java.util.List<kd.bos.form.events.HyperLinkClickListener> hyperListeners = new java.util.ArrayList<>();
    private boolean splitPage;
    private int pageRow = 20;
    private int pageIndex = 1;
    private final java.util.List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners = new java.util.ArrayList<>();

    public void setEntryKey(String entryKey) {
        this.key = entryKey;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public int getCurrentPageIndex() {
        return pageIndex;
    }

    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view.getModel();
    }

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(key).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The user clicked a row: it becomes the current row and the selection, then the row click listeners hear it. */
    public void rowClick(int row) {
        getModel().setEntryCurrentRowIndex(key, row);
        selectRows(row);
        for (kd.bos.form.control.events.RowClickEventListener listener : new java.util.ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(new kd.bos.form.control.events.RowClickEvent(this, row));
        }
    }

    /** The host asks a paged grid for a page: true when the grid fetches it itself. */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return false;
    }

    /** The rows from startIndex to endIndex (exclusive) that the grid shows. */
    protected kd.bos.dataentity.entity.DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = getModel().getEntryEntity(key);
        return rows.subList(Math.min(startIndex, rows.size()), Math.min(endIndex, rows.size()))
            .toArray(new kd.bos.dataentity.entity.DynamicObject[0]);
    }

    /** The rows of the entry in all pages. */
    protected int getRowCount() {
        return getModel().getEntryEntity(key).size();
    }

    /** The host shows a page of a split-page grid: it fetches the page's rows and prints them. */
    public void showPage(int index) {
        if (!splitPage) {
            return;
        }
        pageIndex = index;
        onFetchPageData(index, pageRow);
        int start = (index - 1) * pageRow;
        kd.bos.dataentity.entity.DynamicObject[] rows = getEntryDataEntities(start, start + pageRow);
        print("page", "page " + index + ", " + rows.length + " of " + getRowCount() + " rows");
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            print("row", new java.util.TreeMap<>(row.getValueMap()).toString());
        }
    }

    /** The editors of the entry's fields, as the form's metadata lists them. */
    public java.util.List<kd.bos.form.field.FieldEdit> getFieldEdits() {
        java.util.List<kd.bos.form.field.FieldEdit> edits = new java.util.ArrayList<>();
        com.alibaba.fastjson.JSONObject form = ((kd.bos.mvc.form.FormView) view).getMeta();
        com.alibaba.fastjson.JSONObject entries = form == null ? null : form.getJSONObject("entries");
        com.alibaba.fastjson.JSONObject fields = entries == null ? null : entries.getJSONObject(key);
        if (fields != null) {
            for (String field : fields.keySet()) {
                Control control = view.getControl(field);
                kd.bos.form.field.FieldEdit edit = control instanceof kd.bos.form.field.FieldEdit
                    ? (kd.bos.form.field.FieldEdit) control : new kd.bos.form.field.FieldEdit();
                if (edit != control) {
                    edit.setKey(field);
                    edit.setView(view);
                }
                edits.add(edit);
            }
        }
        return edits;
    }

    /** Sets the page size; a split-page grid then loads its first page (onFetchPageData). */
    public void setPageRows(int pageRows) {
        this.pageRow = pageRows;
        if (splitPage && onFetchPageData(1, pageRows)) {
            print("page", "1 of " + getRowCount() + " rows: " + getModel().getEntryEntity(key).size() + " shown");
        }
    }

    /** The control is set up. */
    public void endInit() {
    }
}
