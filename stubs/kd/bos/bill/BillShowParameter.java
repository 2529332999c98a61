// Stand-in for the host platform's class of this name: shows a bill, new or by primary key.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The status the bill opens in, after the form status. */
    public BillOperationStatus getBillStatus() {
        OperationStatus status = getStatus();
        return status == null ? BillOperationStatus.ADDNEW : BillOperationStatus.valueOf(status.name());
    }
}
