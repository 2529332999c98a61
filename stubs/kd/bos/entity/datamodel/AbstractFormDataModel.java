// Stand-in for the host platform's class of this name: holds a form's data entity, converts set
// values to the field's kind (ids to referenced rows, texts to dates), and tells the form of each
// change (propertyChanged) outside beginInit/endInit.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.service.IBaseDataService;

public abstract class AbstractFormDataModel implements IDataModel {
    private MainEntityType type;
    private DynamicObject dataEntity;
    private int initDepth;
    private boolean dataChanged;
    private boolean loaded;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> defaults;

    protected AbstractFormDataModel(MainEntityType type, Map<String, Object> defaults) {
        this.type = type;
        this.defaults = defaults == null ? new HashMap<>() : defaults;
        this.dataEntity = new DynamicObject(type);
    }

    /** Tells the form's plugins of a changed value. */
    protected abstract void firePropertyChanged(PropertyChangedArgs args);

    @Override
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        // new data holds its decimal fields empty until they are set, as the host's
        for (DynamicProperty property : type.getPropertyList()) {
            if ("decimal".equals(property.getKind())) {
                dataEntity.set(property.getName(), null);
            }
        }
        for (Map.Entry<String, Object> value : defaults.entrySet()) {
            dataEntity.set(value.getKey(), convert(value.getKey(), value.getValue()));
        }
        // the host counts new data as loaded data too
        loaded = true;
        dataChanged = false;
    }

    public void load(DynamicObject row) {
        dataEntity = row;
        loaded = true;
        for (DynamicProperty property : type.getPropertyList()) {
            if ("entry".equals(property.getKind())) {
                renumber(getEntryEntity(property.getName()));
            }
        }
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        // The flag is ignored and the same data entity, with all its entry rows, comes back either
        // way, whereas the platform's model uses includeEntries to decide whether entry rows are
        // loaded.
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public boolean isDataLoaded() {
        return loaded;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty property = type.getProperty(key);
        if (property == null) {
            String entry = Metadata.entryOf(type, key);
            if (entry != null) {
                property = ((DynamicProperty) type.getProperty(entry)).getItemType().getProperty(key);
            }
        }
        return property != null ? property : new DynamicProperty(key, "text", null);
    }

    private String entryOf(String key) {
        return Metadata.entryOf(type, key);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        return getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        // parentRow is ignored: a sub-entry field is set on the given row of the sub-entry under
        // the parent entry's current row (as getEntryEntity picks it), whereas the platform's
        // model addresses the sub-entry of the given parentRow.
        setValue(key, value, row);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = dataEntity;
        if (entry != null) {
            DynamicObjectCollection rows = getEntryEntity(entry);
            if (row < 0 || row >= rows.size()) {
                return;
            }
            target = rows.get(row);
        }
        Object newValue = convert(key, value);
        Object oldValue = target.get(key);
        if (same(oldValue, newValue)) {
            return;
        }
        target.set(key, newValue);
        Host.print("value", key + (entry == null ? "" : "[" + row + "]") + " = " + show(newValue));
        if (initDepth == 0) {
            dataChanged = true;
            changedKeys.add(key);
            ChangeData change = new ChangeData(entry == null ? 0 : row, 0, target, oldValue,
                newValue instanceof kd.bos.dataentity.entity.OrmLocaleValue  // a multi-language field changes by its language rows
                    ? new kd.bos.dataentity.entity.LocaleDynamicObjectCollection(key, (kd.bos.dataentity.entity.OrmLocaleValue) newValue) : newValue);
            firePropertyChanged(new PropertyChangedArgs(getProperty(key), new ChangeData[] {change}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    /** A value as the user sees it. */
    public static String show(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            Object name = row.get("name");
            Object number = row.get("number");
            return (name != null ? name : number != null ? number : "") + "(" + row.getPkValue() + ")";
        }
        if (value instanceof DynamicObjectCollection) {
            StringBuilder text = new StringBuilder("[");
            for (DynamicObject row : (DynamicObjectCollection) value) {
                Object base = row.get("fbasedataid");
                text.append(text.length() > 1 ? ", " : "").append(show(base instanceof DynamicObject ? base : row));
            }
            return text.append(']').toString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return String.valueOf(value);
    }

    /** Converts a set value to the field's kind. */
    protected Object convert(String key, Object value) {
        IDataEntityProperty property = getProperty(key);
        String kind = property instanceof DynamicProperty ? ((DynamicProperty) property).getKind() : "text";
        if (value == null) {
            if ("multilang".equals(kind)) {
                return new kd.bos.dataentity.entity.OrmLocaleValue();  // a multi-language field is never null, at most empty
            }
            return "mulref".equals(kind) ? new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(null, null) : null;
        }
        switch (kind) {
            case "multilang":
                return value instanceof kd.bos.dataentity.entity.OrmLocaleValue ? value
                    : new kd.bos.dataentity.entity.OrmLocaleValue(value instanceof kd.bos.dataentity.entity.LocaleString
                        ? ((kd.bos.dataentity.entity.LocaleString) value).getLocaleValue() : String.valueOf(value));
            case "ref":
                if (value instanceof DynamicObject) {
                    return value;
                }
                long id = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
                if (id == 0L) {
                    return null;
                }
                String refEntity = ((DynamicProperty) property).getRefEntity();
                DynamicObject ref = refEntity == null ? null : Store.get(refEntity, id);
                if (ref == null && Store.entityOfId(id) != null) {
                    ref = Store.get(Store.entityOfId(id), id);
                }
                if (ref == null) {
                    ref = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(refEntity == null ? "ref" : refEntity));
                    ref.setPkValue(id);
                }
                return ref;
            case "mulref":
                DynamicObjectCollection rows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(key), null);
                Collection<?> items = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
                for (Object item : items) {
                    DynamicObject base = item instanceof DynamicObject ? (DynamicObject) item : null;
                    if (base != null && base.get("fbasedataid") instanceof DynamicObject) {
                        base = (DynamicObject) base.get("fbasedataid");
                    } else if (base == null) {
                        base = Store.get(((DynamicProperty) property).getRefEntity(), item);
                    }
                    if (base != null) {
                        rows.addNew().set("fbasedataid", base);
                    }
                }
                return rows;
            case "date":
                if ("@now".equals(value)) {
                    return new java.util.Date();
                }
                if (value instanceof String) {
                    try {
                        return new SimpleDateFormat("yyyy-MM-dd").parse((String) value);
                    } catch (ParseException e) {
                        throw new IllegalArgumentException(key + ": not a date: " + value, e);
                    }
                }
                return value;
            case "decimal":
                return value instanceof BigDecimal ? value : value.toString().trim().isEmpty() ? null : new BigDecimal(value.toString().trim());
            case "integer":
                return value instanceof Integer ? value : Integer.valueOf(value.toString());
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            case "combo":
            case "text":
                return value instanceof String || !(value instanceof Number) ? value : value.toString();
            case "long":
                return value instanceof Number ? (Object) ((Number) value).longValue() : value;
            default:
                return value;
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        // a sub-entry is the one of its parent entry's current row
        String parent = Metadata.parentEntryOf(type, entryKey);
        int parentRow = parent == null ? -1 : getEntryCurrentRowIndex(parent);
        if (parentRow >= 0) {
            return getEntryEntity(parent).get(parentRow).getDynamicObjectCollection(entryKey);
        }
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        Integer row = currentRows.get(entryKey);
        if (row == null || row >= size) {
            return size == 0 ? -1 : 0;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        int row = rows.size() - 1;
        renumber(rows);
        currentRows.put(entryKey, row);
        dataChanged = true;
        Host.print("entry", entryKey + " row " + row + " added");
        return row;
    }

    /** Adds one entry row a setter row, with its values (converted as setValue does, without events). */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] created = new int[setter.getCount()];
        beginInit();
        try {
            for (int i = 0; i < setter.getCount(); i++) {
                int row = createNewEntryRow(entryKey);
                for (Map.Entry<String, Object> value : setter.getRows().get(i).entrySet()) {
                    setValue(value.getKey(), value.getValue(), row);
                }
                created[i] = row;
            }
        } finally {
            endInit();
        }
        return created;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
        renumber(entry);
        dataChanged = true;
        Host.print("entry", entryKey + " rows " + Arrays.toString(sorted) + " deleted");
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
        Host.print("entry", entryKey + " cleared");
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceType) {
        // Only IBaseDataService is served here, as a new instance on each call, and any other type
        // throws IllegalArgumentException; the platform's model hands out further service types as
        // well.
        if (serviceType == IBaseDataService.class) {
            return (T) new kd.bos.host.BaseDataService();
        }
        throw new IllegalArgumentException("no service " + serviceType.getName());
    }

    @Override
    public void updateCache() {
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        // parentRow is ignored, so a sub-entry value is read from the sub-entry under the parent
        // entry's current row, whereas the platform's model reads the sub-entry of the given
        // parentRow.
        return getValue(key, row);
    }

    /** Inserts a new entry row at the given index (or adds one at the end). */
    @Override
    public int createNewEntryRow(String entryKey, int row, DynamicObject data) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row < 0 || row > rows.size() || row == rows.size() && data == null) {
            return createNewEntryRow(entryKey);
        }
        DynamicObject added = data != null ? data : new DynamicObject(rows.getDynamicObjectType());
        rows.add(row, added);
        renumber(rows);
        currentRows.put(entryKey, row);
        dataChanged = true;
        Host.print("entry", entryKey + " row " + row + " inserted");
        return row;
    }

    @Override
    public void moveEntryRowsUp(String entryKey, int[] rows) {
        moveEntryRows(entryKey, rows, -1);
    }

    @Override
    public void moveEntryRowsDown(String entryKey, int[] rows) {
        moveEntryRows(entryKey, rows, 1);
    }

    private void moveEntryRows(String entryKey, int[] rows, int step) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = 0; i < sorted.length; i++) {
            int from = step < 0 ? sorted[i] : sorted[sorted.length - 1 - i];
            int to = from + step;
            if (from >= 0 && to >= 0 && from < entry.size() && to < entry.size()) {
                DynamicObject moved = entry.remove(from);
                entry.add(to, moved);
            }
        }
        renumber(entry);
        dataChanged = true;
        Host.print("entry", entryKey + " rows " + Arrays.toString(sorted) + " moved " + (step < 0 ? "up" : "down"));
    }

    /** Entry rows carry their 1-based position in "seq", as the host keeps it. */
    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /** The fields and entries whose values differ from the saved row (for new data, those holding a value), or "" when nothing changed. */
    @Override
    public String getChangeDesc() {
        if (!dataChanged) {
            return "";
        }
        Object pk = dataEntity.getPkValue();
        DynamicObject saved = pk == null ? null : Store.get(type.getName(), pk);
        java.util.List<String> changed = new java.util.ArrayList<>();
        for (DynamicProperty property : type.getPropertyList()) {
            String now = describe(dataEntity.get(property.getName()));
            String before = saved == null ? "" : describe(saved.get(property.getName()));
            if (!now.equals(before)) {
                changed.add(property.getDisplayName().toString());
            }
        }
        return String.join(", ", changed);
    }

    private static String describe(Object value) {
        if (value instanceof DynamicObjectCollection) {
            StringBuilder text = new StringBuilder();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                for (DynamicProperty property : row.getDynamicObjectType().getPropertyList()) {
                    if (!"seq".equals(property.getName())) {
                        text.append(show(row.get(property.getName()))).append('|');
                    }
                }
                text.append(';');
            }
            return text.toString();
        }
        return value == null || "".equals(value) || Boolean.FALSE.equals(value) ? "" : show(value);
    }

    /** New data that a plugin supplied (createNewData): taken as it is, still counted as new. */
    public void createNewData(DynamicObject data) {
        load(data);
        loaded = false;
    }

    /** The entity type a plugin gave for its form (getEntityType), before the data is made. */
    public void setDataEntityType(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    /** The entry's rows were changed on the collection itself; the model reads that collection,
     * and rows added in a batch take their places (seq) in the entry. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        // Only the rows' "seq" numbers are reset here, and nothing is cached, whereas the
        // platform's model writes the changed entry rows into its page cache.
        renumber(rows);
    }

    /** Sets a reference field to the row of its entity with this number. */
    @Override
    public void setItemValueByNumber(String key, String number) {
        IDataEntityProperty property = getProperty(key);
        String ref = property instanceof DynamicProperty ? ((DynamicProperty) property).getRefEntity() : null;
        java.util.List<DynamicObject> rows = ref == null ? new java.util.ArrayList<>()
            : kd.bos.host.Store.query(ref, new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", number)}, null);
        setValue(key, rows.isEmpty() ? null : rows.get(0).getPkValue());
    }

    /** A new row inserted at the index (appended past the end). */
    @Override
    public int insertEntryRow(String entryKey, int row) {
        return createNewEntryRow(entryKey, row, null);
    }

    private final java.util.Set<String> changedKeys = new java.util.LinkedHashSet<>();

}
