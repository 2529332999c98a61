// Stand-in for the host platform's class of this name: a filter on an entity's rows. It is
// evaluated for real against DynamicObjects by test(row): dotted property paths through
// references and entries (any entry row may match), the compare operators of QCP, like/ftlike,
// is null/is not null, and and/or nests (AND binds tighter than OR, as in the SQL it stands for).
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private final String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public List<QFilterNest> getNests(boolean all) {
        return nests;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.getOp(), nest.getFilter().copy()));
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the row passes this filter and its nests. */
    public boolean test(DynamicObject row) {
        // OR of AND groups, as SQL reads "a AND b OR c".
        boolean groupValue = testSelf(row);
        boolean result = false;
        for (QFilterNest nest : nests) {
            if ("OR".equals(nest.getOp())) {
                result = result || groupValue;
                groupValue = nest.getFilter().test(row);
            } else {
                groupValue = groupValue && nest.getFilter().test(row);
            }
        }
        return result || groupValue;
    }

    public static boolean testAll(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        if (property == null || property.isEmpty()) {
            return true;
        }
        List<Object> lefts;
        if (property.matches("-?\\d+")) {
            lefts = Collections.singletonList(Long.valueOf(property));
        } else {
            lefts = new ArrayList<>();
            collect(row, property, lefts);
        }
        if (cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp)) {
            for (Object left : lefts) {
                if (!compare(left)) {
                    return false;
                }
            }
            return true;
        }
        for (Object left : lefts) {
            if (compare(left)) {
                return true;
            }
        }
        return false;
    }

    /** Collects the values at a dotted path; entries give one value a row. */
    static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) current;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                collect(row, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject row = (DynamicObject) current;
        if (row.getValueMap().containsKey(path)) {
            out.add(simple(row.getValueMap().get(path)));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(simple(row.get(path)));
            return;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object next = row.get(head);
        if ("fbasedataid".equals(rest.split("\\.")[0]) && next instanceof DynamicObjectCollection) {
            collect(next, rest, out);
            return;
        }
        if (next instanceof DynamicObject && "id".equals(rest) && !((DynamicObject) next).getValueMap().containsKey("id")) {
            out.add(((DynamicObject) next).getPkValue());
            return;
        }
        if ((next instanceof Number || next instanceof String) && "id".equals(rest)) {
            out.add(next);
            return;
        }
        collect(next, rest, out);
    }

    /** A reference as its id, a multi-reference as its ids, any other value as it is. */
    public static Object simple(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                Object base = row.get("fbasedataid");
                ids.add(base instanceof DynamicObject ? ((DynamicObject) base).getPkValue() : row.getPkValue());
            }
            return ids;
        }
        return value;
    }

    private boolean compare(Object left) {
        switch (cp) {
            case "is null":
                return isNullValue(left);
            case "is not null":
                return !isNullValue(left);
            case "=":
                return equalsValue(left, value);
            case "!=":
            case "<>":
                return !equalsValue(left, value);
            case "in":
                return inValues(left);
            case "not in":
                return !inValues(left);
            case "like":
                return left != null && likeValue(left.toString(), String.valueOf(value));
            case "not like":
                return left == null || !likeValue(left.toString(), String.valueOf(value));
            case "ftlike":
                return left != null && left.toString().contains(String.valueOf(value).replace("%", ""));
            case ">":
                return compareTo(left, value) > 0;
            case ">=":
                return compareTo(left, value) >= 0;
            case "<":
                return compareTo(left, value) < 0;
            case "<=":
                return compareTo(left, value) <= 0;
            default:
                throw new IllegalArgumentException("QFilter: unknown compare " + cp);
        }
    }

    private static boolean isNullValue(Object value) {
        return value == null || "".equals(value) || (value instanceof Collection && ((Collection<?>) value).isEmpty());
    }

    private boolean inValues(Object left) {
        for (Object item : items(value)) {
            // an empty reference is kept by the host as id 0, so "ref.id in (0, ..)" finds it
            if (equalsValue(left, item) || left == null && property.endsWith(".id") && equalsValue(0L, item)) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long item : (long[]) value) {
                list.add(item);
            }
            return list;
        }
        if (value instanceof String && ((String) value).contains(",")) {
            return Arrays.asList(((String) value).split(","));
        }
        return Collections.singletonList(value);
    }

    private static boolean likeValue(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    static boolean equalsValue(Object left, Object right) {
        if (left instanceof Collection) {
            for (Object item : (Collection<?>) left) {
                if (equalsValue(item, right)) {
                    return true;
                }
            }
            return false;
        }
        left = simple(left);
        right = simple(right);
        if (left == null || right == null) {
            return left == null && (right == null || "".equals(right))
                || right == null && "".equals(left);
        }
        BigDecimal a = number(left);
        BigDecimal b = number(right);
        if (a != null && b != null) {
            return a.compareTo(b) == 0;
        }
        return text(left).equals(text(right));
    }

    private static int compareTo(Object left, Object right) {
        left = simple(left);
        right = simple(right);
        if (left == null || right == null) {
            return left == right ? 0 : left == null ? -1 : 1;
        }
        BigDecimal a = number(left);
        BigDecimal b = number(right);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        return text(left).compareTo(text(right));
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        if (text.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(text);
        }
        if ("true".equalsIgnoreCase(text)) {
            return BigDecimal.ONE;
        }
        if ("false".equalsIgnoreCase(text)) {
            return BigDecimal.ZERO;
        }
        return null;
    }

    private static String text(Object value) {
        return value.toString();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(property).append(' ').append(cp);
        if (value != null) {
            Object shown = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
            shown = shown instanceof long[] ? java.util.stream.LongStream.of((long[]) shown).boxed().collect(java.util.stream.Collectors.toList()) : shown;
            if (shown instanceof Date) {
                shown = new java.text.SimpleDateFormat("yyyy-MM-dd").format((Date) shown);
            }
            text.append(' ').append(shown instanceof String ? "'" + shown + "'" : shown);
        }
        for (QFilterNest nest : nests) {
            text.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return text.toString();
    }

    /** One and/or link of a filter. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public static final String equals = "=";
    public static final String in = "in";
    public static final String not_in = "not in";

    /** Replaces the value compared against. */
    public void __setValue(Object value) {
        this.value = value;
    }

    /** A compare of a property with another column (a column name as stored, "f" + property). */
    public static QFilter sqlExpress(String property, String cp, String column) {
        String other = column.startsWith("f") ? column.substring(1) : column;
        return new QFilter(property, cp, column) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean test(DynamicObject row) {
                QFilter compare = new QFilter(property, cp, row.get(other));
                for (QFilterNest nest : getNests(true)) {
                    if ("OR".equals(nest.getOp())) {
                        compare.or(nest.getFilter());
                    } else {
                        compare.and(nest.getFilter());
                    }
                }
                return compare.test(row);
            }
        };
    }

    /** The filter as text that fromSerializedString reads back. */
    public String toSerializedString() {
        try (java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(this);
            out.flush();
            return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static QFilter fromSerializedString(String text) {
        byte[] bytes = java.util.Base64.getDecoder().decode(text);
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes))) {
            return (QFilter) in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A filter read back from its text (toString): "property cp value", then " AND (..)" / " OR (..)" links. */
    public static QFilter of(String text) {
        String rest = text.trim();
        int space = rest.indexOf(' ');
        String property = rest.substring(0, space);
        rest = rest.substring(space + 1);
        String cp = null;
        for (String known : new String[] {"is not null", "is null", "not in", "not like"}) {
            if (rest.toLowerCase(Locale.ROOT).startsWith(known)) {
                cp = known;
            }
        }
        if (cp == null) {
            cp = rest.split(" ", 2)[0];
        }
        rest = rest.substring(cp.length()).trim();
        int link = nestStart(rest);
        String value = rest.substring(0, link).trim();
        QFilter filter = new QFilter(property, cp, value.isEmpty() ? null : ofValue(value));
        rest = rest.substring(link).trim();
        while (!rest.isEmpty()) {
            String op = rest.substring(0, rest.indexOf(' '));
            int open = rest.indexOf('(');
            int depth = 0;
            int close = open;
            for (int i = open; i < rest.length(); i++) {
                depth += rest.charAt(i) == '(' ? 1 : rest.charAt(i) == ')' ? -1 : 0;
                if (depth == 0) {
                    close = i;
                    break;
                }
            }
            QFilter nested = of(rest.substring(open + 1, close));
            filter = "OR".equals(op) ? filter.or(nested) : filter.and(nested);
            rest = rest.substring(close + 1).trim();
        }
        return filter;
    }

    private static int nestStart(String text) {
        int and = text.indexOf(" AND (");
        int or = text.indexOf(" OR (");
        int at = and < 0 ? or : or < 0 ? and : Math.min(and, or);
        return at < 0 ? text.length() : at;
    }

    private static Object ofValue(String value) {
        if (value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1);
        }
        if (value.startsWith("[") && value.endsWith("]")) {
            java.util.List<Object> items = new java.util.ArrayList<>();
            for (String item : value.substring(1, value.length() - 1).split(",\\s*")) {
                if (!item.isEmpty()) {
                    items.add(ofValue(item.trim()));
                }
            }
            return items;
        }
        return value.matches("-?\\d+") ? (Object) Long.valueOf(value) : value;
    }

    /** Points the filter at another property (a joined entity's path, say). */
    public void __setProperty(String property) {
        this.property = property;
    }
}
