// Stand-in for the host platform's class of this name: the event an approval-bill extension gets to
// narrow the calc persons of a new bill.
package kd.sdk.swc.hsas.common.events.approve;

import java.util.Set;

import kd.bos.form.IFormView;

public class CreateApproveBillCalPersonDealEvent {
    private Set<Long> calPersonSet;
    private String errorCustomMsg;
    private IFormView view;

    public Set<Long> getCalPersonSet() {
        return calPersonSet;
    }

    public void setCalPersonSet(Set<Long> calPersonSet) {
        this.calPersonSet = calPersonSet;
    }

    public String getErrorCustomMsg() {
        return errorCustomMsg;
    }

    public void setErrorCustomMsg(String errorCustomMsg) {
        this.errorCustomMsg = errorCustomMsg;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
