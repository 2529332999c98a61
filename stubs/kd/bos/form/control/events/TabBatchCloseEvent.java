// Stand-in for the host platform's class of this name: tabs of a tab container closed together.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class TabBatchCloseEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<String> tabKeys;

    public TabBatchCloseEvent(Object source, List<String> tabKeys) {
        super(source);
        this.tabKeys = tabKeys;
    }
}
