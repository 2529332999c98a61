// Stand-in for the host platform's class of this name: the event of a changed main organisation.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterChangeMainOrgEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterChangeMainOrgEventArgs(Object source) {
        super(source);
    }
}
