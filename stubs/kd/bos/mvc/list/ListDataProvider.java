// Stand-in for the host platform's class of this name: reads a page of a list's rows from the
// store with the list's filters and order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    void setQuery(String entityId, List<QFilter> qFilters, String orderBy) {
        this.entityId = entityId;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    /** A copy of the list's filters. */
    public List<QFilter> getQFilters() {
        return new ArrayList<>(qFilters);
    }

    public DynamicObjectCollection getData(int startRow, int rowCount) {
        List<DynamicObject> rows = Store.query(entityId, qFilters.toArray(new QFilter[0]), orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection(new DynamicObjectType(entityId), null);
        for (int i = startRow; i < rows.size() && i - startRow < rowCount; i++) {
            page.add(rows.get(i));
        }
        return page;
    }
}
