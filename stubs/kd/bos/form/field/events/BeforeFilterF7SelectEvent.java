// Stand-in for the host platform's class of this name: a list filter's picker about to open.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final List<QFilter> qfilters = new ArrayList<>();
    private boolean cancel;

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    private final List<QFilter> customQFilters = new java.util.ArrayList<>();

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    /** The entity the filter field refers to: the one set, else from the list's entity type. */
    public String getRefEntityId() {
        if (refEntityId != null) {
            return refEntityId;
        }
        if (!(getSource() instanceof kd.bos.form.IFormView)) {
            return null;
        }
        String head = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        kd.bos.dataentity.metadata.IDataEntityProperty property = kd.bos.entity.EntityMetadataCache
            .getDataEntityType(((kd.bos.form.IFormView) getSource()).getEntityId()).getProperty(head);
        return property instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
            ? ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) property).getRefEntity() : null;
    }

    private String refEntityId;

    private final java.util.Map<String, Object> customParams = new java.util.LinkedHashMap<>();

    /** Parameters handed to the picker. */
    public java.util.Map<String, Object> getCustomParams() {
        return customParams;
    }
}
