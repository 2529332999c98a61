// Stand-in for the host platform's class of this name: an open base-data form.
package kd.bos.mvc.base;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillView;

public class BaseView extends BillView {
    public BaseView(FormShowParameter parameter, IFormView parent) {
        super(parameter, parent);
    }

    /** Loads the row of pk from the store into the form and binds it again. */
    public void load(Object pk) {
        kd.bos.entity.datamodel.AbstractFormDataModel model = (kd.bos.entity.datamodel.AbstractFormDataModel) getModel();
        model.beginInit();
        model.load(kd.bos.host.Store.get(getEntityId(), pk));
        model.endInit();
        kd.bos.host.Host.print("load", getFormId() + " id " + pk);
        bindData(true);
    }
}
