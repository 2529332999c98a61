// Stand-in for the host platform's class of this name: the browser side of a form; the actions queued for it are kept.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientViewProxy extends kd.bos.host.ClientViewProxy {
    private final List<Object> actions = new ArrayList<>();

    @Override
    public void addAction(String action, Object param) {
        super.addAction(action, param);
        Map<String, Object> queued = new HashMap<>();
        queued.put("a", action);
        queued.put("p", param);
        actions.add(queued);
    }

    /** The actions queued for the client, each {"a": action, "p": parameter}. */
    public List<Object> getActionResult() {
        return actions;
    }
}
