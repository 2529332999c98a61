// Stand-in for the host platform's class of this name: a click on the progress ball.
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ClickEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public ClickEventArgs(Object source) {
        super(source);
    }

    private Boolean clearTask = Boolean.FALSE;

    /** Whether the task centre drops the task after this click. */
    public void setClearTask(Boolean clearTask) {
        this.clearTask = clearTask;
    }
}
