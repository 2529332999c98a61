// Stand-in for the host platform's class of this name: a captioned group of entry grid columns.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EntryFieldGroupAp extends EntryFieldAp {
    private final List<EntryFieldAp> items = new ArrayList<>();

    public List<EntryFieldAp> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> group = super.createControl();
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntryFieldAp item : items) {
            columns.add(item.createControl());
        }
        group.put("items", columns);
        return group;
    }

    /** The group as a container of its columns' field editors. */
    @Override
    public Object buildRuntimeControl() {
        kd.bos.form.container.Container group = new kd.bos.form.container.Container();
        group.setKey(getKey());
        for (EntryFieldAp item : items) {
            group.getItems().add((kd.bos.form.control.Control) item.buildRuntimeControl());
        }
        return group;
    }
}
