// Part of the stand-in platform: the one in-memory data store, keyed by entity number and id. It keeps frozen
// copies: references are kept as (entity, id) and read back current, and load gives copies, so a change counts
// once it is saved. Ids lie beyond the int range, as on the platform.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Store {
    private static final AtomicLong IDS = new AtomicLong(3_000_000_000L);
    private static Map<String, Map<Object, DynamicObject>> data = new LinkedHashMap<>();
    private static final Set<DynamicObject> FROZEN = Collections.newSetFromMap(new IdentityHashMap<>());

    private Store() {
    }

    /** Empties the store, and drops the raw SQL databases (kd.bos.db.DB) too. */
    public static synchronized void clear() {
        data = new LinkedHashMap<>();
        FROZEN.clear();
        kd.bos.db.DB.reset();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** The key an id is stored under: numbers and numeric texts as Long. */
    public static Object key(Object id) {
        id = Values.plain(id);
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d+")) {
            return Long.valueOf((String) id);
        }
        return id;
    }

    public static boolean isStored(DynamicObject obj) {
        synchronized (Store.class) {
            return FROZEN.contains(obj);
        }
    }

    private static synchronized Map<Object, DynamicObject> table(String entity) {
        Map<Object, DynamicObject> table = data.get(entity);
        if (table == null) {
            table = new LinkedHashMap<>();
            data.put(entity, table);
            if ("botp_crlist".equals(entity)) {
                // The convert rules are rows of botp_crlist, as on the platform.
                for (DynamicObject row : Botp.ruleRows()) {
                    table.put(row.getPkValue(), copy(row, true));
                }
            }
        }
        return table;
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(data.keySet());
    }

    /** The stored (frozen) objects of an entity, for the query engine only. */
    public static synchronized List<DynamicObject> stored(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    /** The stored (frozen) object, or null. */
    public static synchronized DynamicObject peek(String entity, Object id) {
        return table(entity).get(key(id));
    }

    /** A copy of the stored object, or null. */
    public static DynamicObject get(String entity, Object id) {
        DynamicObject stored = peek(entity, id);
        return stored == null ? null : copy(stored, false);
    }

    /** A reference read back: the stored object (a copy, unless a stored object asks), or one with its id only. */
    public static DynamicObject resolve(Ref ref, boolean forStored) {
        DynamicObject stored = peek(ref.entity, ref.id);
        if (stored == null) {
            DynamicObject empty = new DynamicObject(Meta.type(ref.entity));
            empty.set("id", ref.id);
            return empty;
        }
        return forStored ? stored : copy(stored, false);
    }

    /**
     * Stores the objects, giving new headers and entry rows their ids and entry rows their seq. A bill stored for the
     * first time writes back to the bills it was pushed from, and takes that back when it is deleted (see Botp).
     */
    public static synchronized void save(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            assignIds(obj, true);
            Map<Object, DynamicObject> table = table(obj.getDynamicObjectType().getName());
            if (!table.containsKey(key(obj.getPkValue()))) {
                Botp.writeBack(obj, true);
            }
            DynamicObject frozen = copy(obj, true);
            DynamicObject old = table.put(key(obj.getPkValue()), frozen);
            if (old != null) {
                mark(old, false);
            }
        }
    }

    public static synchronized boolean delete(String entity, Object id) {
        DynamicObject old = table(entity).remove(key(id));
        if (old != null) {
            mark(old, false);
            Botp.writeBack(old, false);
        }
        return old != null;
    }

    private static void assignIds(DynamicObject obj, boolean header) {
        if (key(obj.getPkValue()).equals(0L)) {
            obj.set("id", newId());
        }
        for (Object v : obj.getValueMap().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row, false);
                    if (row.getDynamicObjectType().getProperty("fbasedataid") == null) {
                        row.set("seq", seq++);
                    }
                }
            }
        }
    }

    /** A deep copy; a frozen copy keeps references as (entity, id). */
    public static DynamicObject copy(DynamicObject src, boolean freeze) {
        DynamicObjectType type = src.getDynamicObjectType();
        DynamicObject to = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.getValueMap().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), to);
                for (DynamicObject row : rows) {
                    copy.add(copy(row, freeze));
                }
                v = copy;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                Object id = key(ref.getPkValue());
                if (freeze && !id.equals(0L)) {
                    DynamicProperty p = type.getProperty(e.getKey());
                    String entity = p != null && p.getRefEntity() != null ? p.getRefEntity()
                            : ref.getDynamicObjectType().getName();
                    v = new Ref(entity, ref.getPkValue());
                } else {
                    v = copy(ref, freeze);
                }
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            to.getValueMap().put(e.getKey(), v);
        }
        if (freeze) {
            FROZEN.add(to);
        }
        return to;
    }

    /** What the store holds now, for a transaction to restore on rollback. */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        data.forEach((entity, table) -> copy.put(entity, new LinkedHashMap<>(table)));
        return copy;
    }

    /** Puts back what a snapshot held; the stored objects are frozen, so the snapshot still holds them as they were. */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        data.values().forEach(table -> table.values().forEach(obj -> mark(obj, false)));
        data = (Map<String, Map<Object, DynamicObject>>) snapshot;
        data.values().forEach(table -> table.values().forEach(obj -> mark(obj, true)));
    }

    private static void mark(DynamicObject obj, boolean frozen) {
        if (frozen) {
            FROZEN.add(obj);
        } else {
            FROZEN.remove(obj);
        }
        for (Object v : obj.getValueMap().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    mark(row, frozen);
                }
            } else if (v instanceof DynamicObject) {
                mark((DynamicObject) v, frozen);
            }
        }
    }
}
