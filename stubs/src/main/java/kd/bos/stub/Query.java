// Part of the stand-in platform: the query engine over the store. A bill gives one row per entry row when a
// select or filter names an entry path (nested entries and mulbasedata rows too; a bill without rows gives one row
// with empty entry values). QFilters are evaluated on those rows. Read values follow references; a declared number,
// boolean or reference field that was never set reads as 0, false or id 0, as in a database.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

/**
 * rows() first collects every path named by the select paths and the filters. For each stored
 * header, entryChain turns those paths into the entry paths they pass through. expand then builds
 * one Ctx for each combination of entry rows, shallowest entry first, so that a nested entry's
 * parent row is already chosen. Only the Ctx objects that test accepts are kept, and headers()
 * keeps each header once from those rows. Field values come from value(), which starts at the
 * longest entry path that prefixes the field path and reads the rest with read(). Nested filters
 * are folded left to right in their listed order, with no precedence between and and or.
 */
public final class Query {
    private Query() {
    }

    /** One row of a query: the header and the entry row chosen for each entry path. */
    public static final class Ctx {
        public final DynamicObject header;
        final Map<String, DynamicObject> rows;

        Ctx(DynamicObject header, Map<String, DynamicObject> rows) {
            this.header = header;
            this.rows = rows;
        }

        public Object value(String path) {
            return Query.value(this, path);
        }
    }

    /** A select item: the source path and the column name. */
    public static final class Column {
        public final String path;
        public final String name;

        Column(String path, String name) {
            this.path = path;
            this.name = name;
        }
    }

    public static List<Column> columns(String select) {
        List<Column> out = new ArrayList<>();
        if (select == null) {
            return out;
        }
        for (String item : Expr.splitList(select)) {
            String[] pa = Expr.splitAlias(item);
            out.add(new Column(pa[0], pa[1] == null ? pa[0] : pa[1]));
        }
        return out;
    }

    /** The rows of an entity that pass every filter, expanded over the entry paths that the paths and filters name. */
    public static List<Ctx> rows(String entity, Collection<String> paths, QFilter[] filters) {
        Set<String> all = new LinkedHashSet<>(paths);
        if (filters != null) {
            for (QFilter f : filters) {
                collectFields(f, all);
            }
        }
        List<Ctx> out = new ArrayList<>();
        for (DynamicObject header : Store.stored(entity)) {
            Set<String> entries = new LinkedHashSet<>();
            for (String path : all) {
                entries.addAll(entryChain(header, path));
            }
            List<Ctx> ctxs = new ArrayList<>();
            ctxs.add(new Ctx(header, new LinkedHashMap<>()));
            for (String entry : sortByDepth(entries)) {
                ctxs = expand(ctxs, entry);
            }
            for (Ctx ctx : ctxs) {
                if (test(filters, ctx::value)) {
                    out.add(ctx);
                }
            }
        }
        return out;
    }

    /** The headers with at least one row that passes the filters. */
    public static List<DynamicObject> headers(String entity, QFilter[] filters) {
        Set<DynamicObject> seen = new LinkedHashSet<>();
        for (Ctx ctx : rows(entity, new ArrayList<>(), filters)) {
            seen.add(ctx.header);
        }
        return new ArrayList<>(seen);
    }

    public static boolean test(QFilter[] filters, Function<String, Object> fields) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, fields)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean test(QFilter f, Function<String, Object> fields) {
        boolean result = testOne(f, fields);
        for (QFilter.QFilterNest n : f.getNests()) {
            result = "or".equals(n.getOp()) ? result || test(n.getFilter(), fields) : result && test(n.getFilter(), fields);
        }
        return result;
    }

    private static boolean testOne(QFilter f, Function<String, Object> fields) {
        if (f.getExpression() != null) {
            return Values.toBoolean(Expr.parse(f.getExpression()).node.eval(fields, f.getParams()));
        }
        Object left = fields.apply(f.getProperty());
        Object right = f.isExpressValue() ? fields.apply(String.valueOf(f.getValue())) : f.getValue();
        switch (f.getCP()) {
            case "in":
                return Values.in(left, right);
            case "not in":
                return !Values.in(left, right);
            case "like":
                return Values.like(left, right);
            case "not like":
                return !Values.like(left, right);
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            case "=":
                return Values.eq(left, right);
            case "!=":
            case "<>":
                return !Values.eq(left, right);
            default:
                return Expr.compare(f.getCP(), left, right);
        }
    }

    private static void collectFields(QFilter f, Set<String> out) {
        if (f == null) {
            return;
        }
        if (f.getExpression() != null) {
            out.addAll(Expr.parse(f.getExpression()).fields);
        } else {
            out.add(f.getProperty());
            if (f.isExpressValue()) {
                out.add(String.valueOf(f.getValue()));
            }
        }
        for (QFilter.QFilterNest n : f.getNests()) {
            collectFields(n.getFilter(), out);
        }
    }

    /** The entry paths that a field path passes through on this header ("billentry", "billentry.subentry"). */
    private static List<String> entryChain(DynamicObject header, String path) {
        List<String> chain = new ArrayList<>();
        String[] segs = path.split("\\.");
        DynamicObjectType type = header.getDynamicObjectType();
        DynamicObject sample = header;
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segs.length - 1; i++) {
            DynamicProperty p = type == null ? null : type.getProperty(segs[i]);
            Object v = sample == null ? null : sample.getValueMap().get(segs[i]);
            if (!(v instanceof DynamicObjectCollection) && (p == null || !p.isCollection())) {
                break;
            }
            prefix.append(i == 0 ? "" : ".").append(segs[i]);
            chain.add(prefix.toString());
            DynamicObjectCollection rows = v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
            sample = rows == null || rows.isEmpty() ? null : rows.get(0);
            type = p != null ? p.getItemType() : sample == null ? null : sample.getDynamicObjectType();
        }
        return chain;
    }

    private static List<String> sortByDepth(Set<String> entries) {
        List<String> list = new ArrayList<>(entries);
        list.sort(Comparator.comparingInt(s -> s.split("\\.").length));
        return list;
    }

    private static List<Ctx> expand(List<Ctx> ctxs, String entry) {
        int dot = entry.lastIndexOf('.');
        String parentPath = dot < 0 ? null : entry.substring(0, dot);
        String key = entry.substring(dot + 1);
        List<Ctx> out = new ArrayList<>();
        for (Ctx ctx : ctxs) {
            DynamicObject parent = parentPath == null ? ctx.header : ctx.rows.get(parentPath);
            Object v = parent == null ? null : parent.getValueMap().get(key);
            DynamicObjectCollection rows = v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
            if (rows == null || rows.isEmpty()) {
                Map<String, DynamicObject> m = new LinkedHashMap<>(ctx.rows);
                m.put(entry, null);
                out.add(new Ctx(ctx.header, m));
            } else {
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> m = new LinkedHashMap<>(ctx.rows);
                    m.put(entry, row);
                    out.add(new Ctx(ctx.header, m));
                }
            }
        }
        return out;
    }

    /** The value of a field path on a query row: the deepest entry row named by the path, then the fields after it. */
    public static Object value(Ctx ctx, String path) {
        String best = null;
        for (String entry : ctx.rows.keySet()) {
            if ((path.startsWith(entry + ".") || path.equals(entry)) && (best == null || entry.length() > best.length())) {
                best = entry;
            }
        }
        if (best != null && path.equals(best)) {
            DynamicObject row = ctx.rows.get(best);
            return row == null ? null : row.getPkValue();
        }
        DynamicObject start = best == null ? ctx.header : ctx.rows.get(best);
        String rest = best == null ? path : path.substring(best.length() + 1);
        return start == null ? null : read(start, rest);
    }

    /** Reads a dotted path, following references; an unset declared field reads as its stored default. */
    public static Object read(DynamicObject obj, String path) {
        if (obj.getValueMap().containsKey(path)) {
            return obj.get(path);
        }
        int dot = path.lastIndexOf('.');
        Object head = dot < 0 ? obj : obj.get(path.substring(0, dot));
        if (!(head instanceof DynamicObject)) {
            return null;
        }
        DynamicObject cur = (DynamicObject) head;
        String last = path.substring(dot + 1);
        Object v = cur.get(last);
        if (v == null) {
            DynamicProperty p = cur.getDynamicObjectType().getProperty(last);
            if (p != null) {
                return p.getStoredDefault();
            }
            if ("id".equals(last)) {
                return cur.getPkValue();
            }
        }
        return v;
    }

    /** Sorts rows by an order string ("a desc, b"). */
    public static <T> void sort(List<T> rows, String orderBy, java.util.function.BiFunction<T, String, Object> value) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<T> cmp = null;
        for (String item : Expr.splitList(orderBy)) {
            String[] parts = item.trim().split("\\s+");
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<T> c = (a, b) -> Values.compare(value.apply(a, parts[0]), value.apply(b, parts[0]));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }
}
