// Stand-in for the host platform's class of this name: the status a bill form shows in (its toolbar set).
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
