// Stand-in for the host platform's class of this name: shows a list, or a picker on a list.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Holds the show settings of a list or picker as plain fields, starting with an empty filter
 * parameter and the title shown; setSelectedRows also copies the rows into the custom parameter
 * "selectedRows" as a list.
 */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private boolean multiSelect;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    private Object[] selectedRows;

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
        setCustomParam("selectedRows", java.util.Arrays.asList(selectedRows));
    }

    public Object[] getSelectedRows() {
        return selectedRows;
    }

    private Object selectedRow;
    private boolean showTitle = true;

    public Object getSelectedRow() {
        return selectedRow;
    }

    public void setSelectedRow(Object selectedRow) {
        this.selectedRow = selectedRow;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    private boolean showApproved;
    private boolean showUsed;
    private final java.util.List<String> custPlugins = new java.util.ArrayList<>();

    public boolean isShowApproved() {
        return showApproved;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public boolean isShowUsed() {
        return showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    /** Plugins added to the shown list beyond those of its metadata. */
    public java.util.List<String> getCustPlugins() {
        return custPlugins;
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    /** A list shown by its bill form id alone opens that form when it is a list form of its own. */
    @Override
    public String getFormId() {
        String formId = super.getFormId();
        if (formId == null && billFormId != null) {
            com.alibaba.fastjson.JSONObject meta = kd.bos.host.Metadata.form(billFormId);
            if (meta != null && "list".equals(meta.getString("kind"))) {
                return billFormId;
            }
        }
        return formId;
    }
}
