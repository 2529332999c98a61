// Stand-in for the host platform's class of this name: the layout of an entry grid built in code,
// giving the client's columns and the runtime field editors.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;

public class EntryAp {
    private String key;
    private final List<kd.bos.metadata.form.ControlAp<?>> items = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<kd.bos.metadata.form.ControlAp<?>> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (kd.bos.metadata.form.ControlAp<?> item : items) {
            columns.add(item.createControl());
        }
        Map<String, Object> control = new HashMap<>();
        control.put("id", key);
        control.put("columns", columns);
        return control;
    }

    /** The grid as a container of its columns' field editors (a group of columns as a container of its own). */
    public Object buildRuntimeControl() {
        Container grid = new Container();
        grid.setKey(key);
        for (kd.bos.metadata.form.ControlAp<?> item : items) {
            grid.getItems().add((kd.bos.form.control.Control) item.buildRuntimeControl());
        }
        return grid;
    }
}
