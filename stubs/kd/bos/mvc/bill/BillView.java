// Stand-in for the host platform's class of this name: an open bill form.
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements kd.bos.bill.IBillView {
    public BillView(FormShowParameter parameter, IFormView parent) {
        super(parameter, parent);
    }

    @Override
    public void setBillStatus(kd.bos.bill.BillOperationStatus status) {
        kd.bos.host.Host.print("billstatus", String.valueOf(status));
    }
}
