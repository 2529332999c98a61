// Stand-in for the host platform's class of this name: the editor of a reference field, with its
// picker (F7) and view-detail listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<Consumer<BeforeF7ViewDetailEvent>> viewDetailListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
        viewDetailListeners.add(listener);
    }

    public List<Consumer<BeforeF7ViewDetailEvent>> getBeforeF7ViewDetailListeners() {
        return viewDetailListeners;
    }

    /** Opens the field's picker as a user click does: fires beforeF7Select, prints the picker's filters and rows. */
    public void click() {
        kd.bos.dataentity.metadata.IDataEntityProperty property = getView().getModel().getProperty(getKey());
        String ref = property instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
            ? ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) property).getRefEntity() : null;
        kd.bos.list.ListShowParameter picker = new kd.bos.list.ListShowParameter();
        picker.setFormId("bos_listf7");
        picker.setBillFormId(ref);
        picker.setLookUp(true);
        kd.bos.form.field.events.BeforeF7SelectEvent event = new kd.bos.form.field.events.BeforeF7SelectEvent(this, property, -1, picker);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            kd.bos.host.Host.print("f7", getKey() + " cancelled");
            return;
        }
        List<kd.bos.orm.query.QFilter> filters = picker.getListFilterParameter().getQFilters();
        kd.bos.host.Host.print("f7", getKey() + (ref == null ? "" : " on " + ref) + " filters " + filters);
        if (ref != null) {
            for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.host.Store.query(ref, filters.toArray(new kd.bos.orm.query.QFilter[0]), null)) {
                kd.bos.host.Host.print("f7 row", kd.bos.entity.datamodel.AbstractFormDataModel.show(row));
            }
        }
    }

    private List<kd.bos.orm.query.QFilter> qFilters = new java.util.ArrayList<>();

    /** Filters the picker of this field always applies. */
    public void setQFilters(List<kd.bos.orm.query.QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<kd.bos.orm.query.QFilter> getQFilters() {
        return qFilters;
    }

    private kd.bos.orm.query.QFilter qFilter;

    /** The filter the field's picker applies. */
    public void setQFilter(kd.bos.orm.query.QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public kd.bos.orm.query.QFilter getQFilter() {
        return qFilter;
    }

    private final List<kd.bos.form.field.events.AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public void addAfterF7SelectListener(kd.bos.form.field.events.AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }
}
