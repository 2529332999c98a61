// Stand-in for the host platform's class of this name: a shown form has closed, with its return data.
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** The view the closed form returns to, when the source is a view. */
    public kd.bos.form.IFormView getView() {
        return getSource() instanceof kd.bos.form.IFormView ? (kd.bos.form.IFormView) getSource() : null;
    }
}
