// Stand-in for the host platform's class of this name: whether a form adds, edits or views.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;

    /** The status of this number (its place: 0 add, 1 edit, 2 view). */
    public static OperationStatus forValue(int value) {
        return values()[value];
    }

    public int getValue() {
        return ordinal();
    }
}
