// Stand-in for the host platform's class of this name: what a list query reads: entity, filters, order and the fields it sums.
package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private String entityName;
    private QFilter[] filters = new QFilter[0];
    private String orderBy;
    private List<ListField> sumFields = new ArrayList<>();

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public List<ListField> getSumFields() {
        return sumFields;
    }

    public void setSumFields(List<ListField> sumFields) {
        this.sumFields = sumFields;
    }

    private boolean selectedAllRows;

    /** Whether the list reads every row for a select-all rather than a page to show. */
    public boolean isSelectedAllRows() {
        return selectedAllRows;
    }
}
