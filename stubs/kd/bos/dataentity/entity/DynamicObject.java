// Stand-in for the host platform's class of this name: an entity row that holds its values by
// property name. Dotted names ("country.id") walk through references; references are
// DynamicObjects and entries are DynamicObjectCollections.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase implements java.io.Serializable {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject() {
        this(new DynamicObjectType("row"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("row") : type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getValueMap() {
        return values;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return loaded((DynamicObject) head, rest).get(rest);
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(rest);
            }
            if (head instanceof Map) {
                return ((Map<?, ?>) head).get(rest);
            }
            return null;
        }
        if (name.endsWith("_id") && values.get(name.substring(0, name.length() - 3)) instanceof DynamicObject) {
            // the "_id" shadow of a reference holds the referenced row's id
            return ((DynamicObject) values.get(name.substring(0, name.length() - 3))).getPkValue();
        }
        IDataEntityProperty property = type.getProperty(name);
        if (property instanceof DynamicProperty && "entry".equals(((DynamicProperty) property).getKind())) {
            return getDynamicObjectCollection(name);
        }
        // property names are not case-sensitive in the host
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (value.getKey().equalsIgnoreCase(name)) {
                return value.getValue();
            }
        }
        if (property instanceof kd.bos.entity.property.FieldProp && ((kd.bos.entity.property.FieldProp) property).getDefValue() != null) {
            // a property registered in code gives its default while unset
            return ((kd.bos.entity.property.FieldProp) property).getDefValue();
        }
        if (property instanceof DynamicProperty && "boolean".equals(((DynamicProperty) property).getKind())) {
            // a boolean field without a stored value reads false, as the host's model has it
            return Boolean.FALSE;
        }
        // A name the row neither holds nor declares gives null in this stub, unlike the platform's
        // DynamicObject, which throws for a property its type lacks.
        return null;
    }

    public Object get(int index) {
        int i = 0;
        for (Object value : values.values()) {
            if (i++ == index) {
                return value;
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            if (rows.getParent() == null || rows.getParent() == this) {
                for (DynamicObject row : rows) {
                    row.setParent(this);
                }
            }
        }
        int dot = name.indexOf('.');
        if (!values.containsKey(name) && dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
            ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
            return;
        }
        // Any name is stored here, declared or not, whereas the platform's set throws for a
        // property the type does not have.
        values.put(name, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return (int) toLong(value);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return false;
        }
        String text = value.toString();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            // a value held empty (a decimal field left empty) is null, as the host's; one the row lacks reads 0,
            // as the host's stored rows hold their decimal columns
            return values.containsKey(name) ? null : BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new OrmLocaleValue(value == null ? null : value.toString());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null && name.indexOf('.') > 0) {
            value = get(name);
        }
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectType rowType = null;
        IDataEntityProperty property = type.getProperty(name);
        if (property instanceof DynamicProperty) {
            rowType = ((DynamicProperty) property).getItemType();
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType == null ? new DynamicObjectType(name) : rowType, this);
        values.put(name, rows);
        return rows;
    }

    static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(text).longValue();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    private DataEntityState dataEntityState;

    public DataEntityState getDataEntityState() {
        if (dataEntityState == null) {
            dataEntityState = new DataEntityState();
        }
        return dataEntityState;
    }

    public DynamicObjectType getDynamicObjectType() {
        return getDataEntityType();
    }

    /** The value of the INDEXth property, as text. */
    public String getString(int index) {
        Object value = get(index);
        return value == null ? null : value.toString();
    }

    /** The value of the property at this index as a long; property 0 of a host entity is its id. */
    public long getLong(int index) {
        if (index == 0) {
            Object pk = getPkValue();
            return pk instanceof Number ? ((Number) pk).longValue() : 0L;
        }
        java.util.List<DynamicProperty> properties = new java.util.ArrayList<>(getDynamicObjectType().getPropertyList());
        return getLong(properties.get(index - 1).getName());
    }

    /**
     * A reference that holds only its id (a reference's own reference, loaded one level deep) is read from the row
     * it points at when a property other than its id is read, as the host loads it then.
     */
    private static DynamicObject loaded(DynamicObject ref, String path) {
        String first = path.indexOf('.') > 0 ? path.substring(0, path.indexOf('.')) : path;
        Object pk = ref.values.get("id");
        if ("id".equalsIgnoreCase(first) || ref.values.size() != 1 || pk == null || !pk.toString().matches("-?\\d+")
            || toLong(pk) == 0L) {
            return ref;
        }
        return kd.bos.host.Store.load(ref);
    }
}
