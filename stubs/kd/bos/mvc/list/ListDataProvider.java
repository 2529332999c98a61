// Stand-in for the host platform's class of this name: reads one page of a list's rows.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ListDataProvider {
    private List<DynamicObject> rows;
    private String entityId;

    /** The rows the list queried (with its filters), set by the list before it reads a page. */
    public void setRows(String entityId, List<DynamicObject> rows) {
        this.entityId = entityId;
        this.rows = rows;
    }

    public DynamicObjectCollection getData(int start, int size) {
        DynamicObjectCollection page = new DynamicObjectCollection(new DynamicObjectType(entityId), null);
        for (int i = start; rows != null && i < rows.size() && i < start + size; i++) {
            page.add(rows.get(i));
        }
        return page;
    }
}
