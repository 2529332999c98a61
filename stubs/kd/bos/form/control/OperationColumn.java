// Stand-in for the host platform's class of this name: the operation column of a grid.
package kd.bos.form.control;

public class OperationColumn extends Control {

    private final java.util.List<kd.bos.form.operatecol.OperationColItem> operationColItems = new java.util.ArrayList<>();

    public java.util.List<kd.bos.form.operatecol.OperationColItem> getOperationColItems() {
        return operationColItems;
    }

    /** The items shown in one row: the visible ones. */
    public java.util.List<kd.bos.form.operatecol.OperationColItem> getBindingOperationColItems(java.util.List<kd.bos.form.operatecol.OperationColItem> items) {
        java.util.List<kd.bos.form.operatecol.OperationColItem> shown = new java.util.ArrayList<>();
        for (kd.bos.form.operatecol.OperationColItem item : items) {
            if (item.isVisible()) {
                shown.add(item);
            }
        }
        return shown;
    }
}
