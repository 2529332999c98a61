// Stand-in for the host platform's class of this name: the layout of an entry grid built in code,
// giving the client's columns and the runtime field editors.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.field.FieldEdit;

public class EntryAp {
    private String key;
    private final List<EntryFieldAp> items = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<EntryFieldAp> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntryFieldAp item : items) {
            columns.add(item.createControl());
        }
        Map<String, Object> control = new HashMap<>();
        control.put("id", key);
        control.put("columns", columns);
        return control;
    }

    /** The grid as a container of one field editor a column. */
    public Object buildRuntimeControl() {
        Container grid = new Container();
        grid.setKey(key);
        for (EntryFieldAp item : items) {
            FieldEdit edit = new FieldEdit();
            edit.setKey(item.getKey());
            grid.getItems().add(edit);
        }
        return grid;
    }
}
