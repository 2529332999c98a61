// Stand-in for the host platform's class of this name: a picker about to open; its filters may be
// added to, or it may be cancelled.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final IDataEntityProperty property;
    private final int row;
    private final FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    private String sourceMethod = "click";

    public void addCustomQFilter(kd.bos.orm.query.QFilter filter) {
        if (formShowParameter instanceof kd.bos.list.ListShowParameter) {
            ((kd.bos.list.ListShowParameter) formShowParameter).getListFilterParameter().getQFilters().add(filter);
        }
    }

    /** How the picker was asked for: "click" when the user clicks the field's button. */
    public String getSourceMethod() {
        return sourceMethod;
    }

    /** The filters of the picker list (its ListFilterParameter). */
    public java.util.List<kd.bos.orm.query.QFilter> getCustomQFilters() {
        return ((kd.bos.list.ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters();
    }

    public void setCustomQFilters(java.util.List<kd.bos.orm.query.QFilter> filters) {
        ((kd.bos.list.ListShowParameter) getFormShowParameter()).getListFilterParameter().setQFilters(filters);
    }
}
