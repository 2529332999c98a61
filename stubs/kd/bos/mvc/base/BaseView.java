// Stand-in for the host platform's class of this name: an open base-data form.
package kd.bos.mvc.base;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillView;

public class BaseView extends BillView {
    public BaseView(FormShowParameter parameter, IFormView parent) {
        super(parameter, parent);
    }
}
