// Stand-in for the host platform's class of this name: a plain value property added at run time.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
    private final Object defaultValue;

    public DynamicSimpleProperty(String name, Class<?> type, Object defaultValue) {
        super(name, "text", null);
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /** A property of this kind (text, date, combo ..), as the field properties are made. */
    public DynamicSimpleProperty(String name, String kind, String refEntity) {
        super(name, kind, refEntity);
        this.defaultValue = null;
    }
}
