// Stand-in for the host platform's class of this name: a field property of an entity type, named and captioned after it is made.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * In this stub a name from setName overrides the superclass name, a missing display name falls
 * back to that name, and setDefaultValue and setDefValue write one field.
 */
public class FieldProp extends DynamicSimpleProperty {
    private String name;
    private LocaleString displayName;

    public FieldProp(String kind) {
        super(null, kind, null);
    }

    @Override
    public String getName() {
        return name != null ? name : super.getName();
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    private Object defValue;
    private boolean dbIgnore;
    private String alias;

    public void setDefaultValue(Object defaultValue) {
        this.defValue = defaultValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    private boolean fieldEnableNull;
    private long features;
    private String controlPropName;

    public void setEnableNull(boolean enableNull) {
        this.fieldEnableNull = enableNull;
    }

    public void setFeatures(long features) {
        this.features = features;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }

    private boolean mustInput;

    public FieldProp(String name, String kind, String refEntity) {
        super(name, kind, refEntity);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public FieldProp(String name, String kind, boolean mustInput) {
        super(name, kind, null);
        this.mustInput = mustInput;
    }
}
