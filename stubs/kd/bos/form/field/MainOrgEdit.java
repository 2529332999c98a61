// Stand-in for the host platform's class of this name: the main organisation field of a bill; tells its listeners when the main org changes.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.field.events.AfterChangeMainOrgEventArgs;
import kd.bos.form.field.events.MainOrgChangeListener;

public class MainOrgEdit extends OrgEdit {
    private final List<MainOrgChangeListener> mainOrgChangeListeners = new ArrayList<>();

    public void addMainOrgChangeListener(MainOrgChangeListener listener) {
        mainOrgChangeListeners.add(listener);
    }

    /** The main org was changed: each listener hears of it. */
    public void afterChangeMainOrg() {
        for (MainOrgChangeListener listener : mainOrgChangeListeners) {
            listener.afterChangeMainOrg(new AfterChangeMainOrgEventArgs(this));
        }
    }
}
