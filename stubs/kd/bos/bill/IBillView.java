// Stand-in for the host platform's class of this name: a bill form.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {

    /** Switches the bill's status (an audited bill shows as VIEW). */
    default void setBillStatus(BillOperationStatus status) {
        setStatus(status == BillOperationStatus.ADDNEW ? OperationStatus.ADDNEW
            : status == BillOperationStatus.EDIT ? OperationStatus.EDIT : OperationStatus.VIEW);
    }
}
