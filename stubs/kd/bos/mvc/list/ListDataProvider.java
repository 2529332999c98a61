// Stand-in for the host platform's class of this name: reads a page of list rows from the store (copies, typed by the entity's metadata) and sums the sum fields over all rows.
package kd.bos.mvc.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ListDataProvider {
    private final QueryBuilder queryBuilder = new QueryBuilder();

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        String entity = queryBuilder.getEntityName();
        List<DynamicObject> rows = Store.query(entity, queryBuilder.getFilters(), queryBuilder.getOrderBy());
        DynamicObjectCollection page = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity), null);
        for (int i = start; i < rows.size() && i < start + limit; i++) {
            page.add(Store.copy(rows.get(i), entity));
            // the host's sequence column: the row's one-based place in the page
            page.get(page.size() - 1).set("fseq", i - start + 1);
        }
        return page;
    }

    public List<SummaryResult> getSummaryResults() {
        List<SummaryResult> results = new ArrayList<>();
        List<DynamicObject> rows = Store.query(queryBuilder.getEntityName(), queryBuilder.getFilters(), null);
        for (ListField field : queryBuilder.getSumFields()) {
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                Object value = row.get(field.getKey());
                if (value instanceof Number) {
                    sum = sum.add(new BigDecimal(value.toString()));
                }
            }
            results.add(new SummaryResult(field.getKey(), sum));
        }
        return results;
    }

    /** The list's query: its entity, filters and order. */
    public void setQuery(String entityId, List<QFilter> filters, String orderBy) {
        queryBuilder.setEntityName(entityId);
        queryBuilder.setFilters(filters.toArray(new QFilter[0]));
        queryBuilder.setOrderBy(orderBy);
    }

    private List<DynamicObject> rows;

    private String entityId;

    private List<QFilter> qFilters = new ArrayList<>();

    private String orderBy;

    /** A copy of the list's filters. */
    public List<QFilter> getQFilters() {
        return new ArrayList<>(qFilters);
    }
}
