// Stand-in for the host platform's class of this name: the filters and order a list is about to use.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<QFilter> qFilters;
    private String orderBy;
    private final String fieldName;

    public SetFilterEvent(Object source, List<QFilter> qFilters, String orderBy, String fieldName) {
        super(source);
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
        this.orderBy = orderBy;
        this.fieldName = fieldName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** Sets the filters the list applies (as the custom filters). */
    public void setCustomQFilters(List<QFilter> filters) {
        setQFilters(filters);
    }

    private final List<QFilter> basedataCoreQFilters = new java.util.ArrayList<>();

    /** The base-data core filters (org and data status) the list adds on its own; the stand-in list adds none. */
    public List<QFilter> getBasedataCoreQFilters() {
        return basedataCoreQFilters;
    }

    /** Adds a filter the list applies. */
    public void addCustomQFilter(QFilter filter) {
        qFilters.add(filter);
    }

    /** The list's filters merged into one list (the filter bar's and the plugins' alike). */
    public List<QFilter> getMergeQFilters() {
        return qFilters;
    }
}
