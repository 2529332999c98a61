// Stand-in for the host platform's class of this name: whether a form adds, edits or views.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
