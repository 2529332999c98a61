// Stand-in for the host platform's database: rows of each entity kept in memory. Reads hand out
// copies, with their references filled from the referenced rows; writes keep copies.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000L);
    private static long lastSaved;

    private Store() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** The id of the row saved last. */
    public static synchronized long lastSaved() {
        return lastSaved;
    }

    static synchronized void clear() {
        TABLES.clear();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Saves a row: gives it an id when it has none, and returns the saved copy's id. */
    public static synchronized long save(String entity, DynamicObject row) {
        long id = toId(row.getPkValue());
        if (id == 0L) {
            id = newId();
            row.setPkValue(id);
        }
        for (DynamicObjectCollection rows : entries(row)) {
            for (DynamicObject entryRow : rows) {
                if (toId(entryRow.getPkValue()) == 0L) {
                    entryRow.setPkValue(newId());
                }
            }
        }
        resolveRefIds(row);
        table(entity).put(id, copy(row, entity));
        lastSaved = id;
        Host.print("saved", entity + " " + id);
        return id;
    }

    private static List<DynamicObjectCollection> entries(DynamicObject row) {
        List<DynamicObjectCollection> list = new ArrayList<>();
        for (Object value : row.getValueMap().values()) {
            if (value instanceof DynamicObjectCollection) {
                list.add((DynamicObjectCollection) value);
            }
        }
        return list;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        boolean deleted = table(entity).remove(toId(pk)) != null;
        if (deleted) {
            Host.print("deleted", entity + " " + pk);
        }
        return deleted;
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject row = table(entity).get(toId(pk));
        return row == null ? null : resolve(copy(row, entity));
    }

    /** The entity that holds a row with this id, or null. */
    public static synchronized String entityOfId(Object pk) {
        long id = toId(pk);
        for (Map.Entry<String, Map<Long, DynamicObject>> table : TABLES.entrySet()) {
            if (table.getValue().containsKey(id)) {
                return table.getKey();
            }
        }
        return null;
    }

    public static synchronized boolean hasEntity(String entity) {
        return TABLES.containsKey(entity);
    }

    /** Copies of the rows that pass every filter, ordered by "field [asc|desc], ...". */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            DynamicObject loaded = resolve(copy(row, entity));
            if (QFilter.testAll(loaded, filters)) {
                result.add(loaded);
            }
        }
        sort(result, orderBy);
        return result;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            final String field = words[0];
            Comparator<DynamicObject> one = (a, b) -> compare(a.get(field), b.get(field));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        if (order != null) {
            rows.sort(order);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Fills each reference that holds only an id from the row it points at (one level deep). */
    private static DynamicObject resolve(DynamicObject row) {
        for (Map.Entry<String, Object> value : row.getValueMap().entrySet()) {
            Object v = refOfId(row, value.getKey(), value.getValue());
            if (v instanceof DynamicObject) {
                value.setValue(fill((DynamicObject) v));
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                    for (Map.Entry<String, Object> cell : entryRow.getValueMap().entrySet()) {
                        if (cell.getValue() instanceof DynamicObject) {
                            cell.setValue(fill((DynamicObject) cell.getValue()));
                        } else if (cell.getValue() instanceof DynamicObjectCollection) {
                            for (DynamicObject item : (DynamicObjectCollection) cell.getValue()) {
                                Object base = item.get("fbasedataid");
                                if (base instanceof DynamicObject) {
                                    item.set("fbasedataid", fill((DynamicObject) base));
                                }
                            }
                        }
                    }
                }
            }
        }
        return row;
    }

    private static DynamicObject fill(DynamicObject ref) {
        String entity = ref.getDataEntityType().getName();
        Map<Long, DynamicObject> rows = TABLES.get(entity);
        if (rows == null || !rows.containsKey(toId(ref.getPkValue()))) {
            entity = entityOfId(ref.getPkValue());
        }
        if (entity == null) {
            return ref;
        }
        DynamicObject target = TABLES.get(entity).get(toId(ref.getPkValue()));
        DynamicObject filled = copy(target, entity);
        for (Map.Entry<String, Object> own : ref.getValueMap().entrySet()) {
            if (!filled.getValueMap().containsKey(own.getKey())) {
                filled.getValueMap().put(own.getKey(), own.getValue());
            }
        }
        return filled;
    }

    /** A deep copy of the row's values and entries; references are copied one level. */
    public static DynamicObject copy(DynamicObject row, String entity) {
        DynamicObjectType type = row.getDataEntityType();
        if (entity != null && !entity.equals(type.getName())) {
            type = EntityMetadataCache.getDataEntityType(entity);
        }
        DynamicObject copy = new DynamicObject(type);
        copyValues(row, copy);
        return copy;
    }

    private static void copyValues(DynamicObject from, DynamicObject to) {
        for (Map.Entry<String, Object> value : from.getValueMap().entrySet()) {
            Object v = value.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                IDataEntityProperty property = to.getDataEntityType().getProperty(value.getKey());
                DynamicObjectType rowType = property instanceof DynamicProperty && ((DynamicProperty) property).getItemType() != null
                    ? ((DynamicProperty) property).getItemType() : rows.getDynamicObjectType();
                DynamicObjectCollection copies = new DynamicObjectCollection(rowType, to);
                for (DynamicObject entryRow : rows) {
                    DynamicObject rowCopy = new DynamicObject(rowType);
                    copyValues(entryRow, rowCopy);
                    copies.add(rowCopy);
                }
                to.getValueMap().put(value.getKey(), copies);
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = new DynamicObject(((DynamicObject) v).getDataEntityType());
                ref.getValueMap().putAll(((DynamicObject) v).getValueMap());
                to.getValueMap().put(value.getKey(), ref);
            } else if (v instanceof Date) {
                to.getValueMap().put(value.getKey(), new Date(((Date) v).getTime()));
            } else if (v instanceof LocaleString) {
                to.getValueMap().put(value.getKey(), v instanceof kd.bos.dataentity.entity.OrmLocaleValue
                    ? new kd.bos.dataentity.entity.OrmLocaleValue(v.toString()) : new LocaleString(v.toString()));
            } else {
                to.getValueMap().put(value.getKey(), v);
            }
        }
    }

    /**
     * Flat rows as a SQL query gives them: one property a selected field, named as selected
     * ("country.id", or its alias after " as "); a reference selected bare gives its id, and a
     * field in an entry gives one row an entry row.
     */
    public static synchronized DynamicObjectCollection flatQuery(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<String[]> selected = new ArrayList<>();
        for (String field : fields.split(",")) {
            String text = field.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] parts = text.split("(?i)\\s+as\\s+");
            selected.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject row : query(entity, filters, null)) {
            String entry = null;
            for (String[] field : selected) {
                int dot = field[0].indexOf('.');
                if (dot > 0 && row.get(field[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = field[0].substring(0, dot);
                    break;
                }
            }
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(row.getDynamicObjectCollection(entry));
                if (entryRows.isEmpty()) {
                    entryRows.add(new DynamicObject());
                }
            } else {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject flat = new DynamicObject(rowType);
                for (String[] field : selected) {
                    Object value;
                    if (entry != null && field[0].startsWith(entry + ".")) {
                        value = entryRow.get(field[0].substring(entry.length() + 1));
                    } else {
                        value = row.get(field[0]);
                    }
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getPkValue();
                    }
                    flat.getValueMap().put(field[1], value instanceof LocaleString ? value.toString() : value);
                }
                result.add(flat);
            }
        }
        List<DynamicObject> sorted = new ArrayList<>(result);
        sort(sorted, orderBy);
        result.clear();
        for (DynamicObject row : sorted) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add(row);
        }
        return result;
    }

    public static synchronized Collection<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    static long toId(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null || "".equals(pk)) {
            return 0L;
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        return Long.parseLong(pk.toString().trim());
    }

    /** A reference field given a primary key (as the platform allows) is saved as a reference to that row. */
    private static void resolveRefIds(DynamicObject row) {
        for (Map.Entry<String, Object> value : row.getValueMap().entrySet()) {
            IDataEntityProperty property = row.getDataEntityType().getProperty(value.getKey());
            if (value.getValue() instanceof Number && ((Number) value.getValue()).longValue() != 0L
                && property instanceof DynamicProperty && "ref".equals(((DynamicProperty) property).getKind())
                && ((DynamicProperty) property).getRefEntity() != null) {
                String refEntity = ((DynamicProperty) property).getRefEntity();
                DynamicObject ref = get(refEntity, value.getValue());
                if (ref == null) {
                    ref = new DynamicObject(EntityMetadataCache.getDataEntityType(refEntity));
                    ref.setPkValue(((Number) value.getValue()).longValue());
                }
                value.setValue(ref);
            }
        }
    }

    /** A reference field that holds a bare id (set as a number) is read as a reference to that row. */
    private static Object refOfId(DynamicObject row, String field, Object v) {
        IDataEntityProperty property = row.getDataEntityType().getProperty(field);
        if (v instanceof Number && property instanceof DynamicProperty && "ref".equals(((DynamicProperty) property).getKind())
            && ((DynamicProperty) property).getRefEntity() != null && ((Number) v).longValue() != 0L) {
            DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(((DynamicProperty) property).getRefEntity()));
            ref.setPkValue(((Number) v).longValue());
            return ref;
        }
        return v;
    }

    /** A copy of every table, for a transaction to roll back to. */
    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> table : TABLES.entrySet()) {
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Long, DynamicObject> row : table.getValue().entrySet()) {
                rows.put(row.getKey(), copy(row.getValue(), table.getKey()));
            }
            copy.put(table.getKey(), rows);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        TABLES.clear();
        TABLES.putAll((Map<String, Map<Long, DynamicObject>>) snapshot);
        Host.print("rollback", "store restored");
    }

    /** A reference filled from the row it points at (the reference itself when no row holds its id). */
    public static synchronized DynamicObject load(DynamicObject ref) {
        return fill(ref);
    }
}
