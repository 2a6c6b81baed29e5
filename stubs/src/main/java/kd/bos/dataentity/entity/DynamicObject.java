// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObject: values in a map, typed by a DynamicObjectType.
// get/set take a property name or a dotted path; a flat query row answers its own column names (dots and all)
// first; "<field>_id" gives the id of a reference; a reference stored by id is read back from the store on use.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Ref;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** The raw values, as the stand-in's store and query engine read them. */
    public Map<String, Object> getValueMap() {
        return values;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return read(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return null;
        }
        DynamicProperty p = type.getProperty(name);
        if (p != null && p.isCollection()) {
            return getDynamicObjectCollection(name);
        }
        if (p == null && name.endsWith("_id")) {
            Object raw = values.get(name.substring(0, name.length() - 3));
            if (raw instanceof Ref) {
                return ((Ref) raw).id;
            }
            Object ref = get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
            if (ref == null && type.getProperty(name.substring(0, name.length() - 3)) != null) {
                return 0L;
            }
        }
        return null;
    }

    private Object read(String name) {
        Object v = values.get(name);
        if (v instanceof Ref) {
            boolean stored = Store.isStored(this);
            DynamicObject resolved = Store.resolve((Ref) v, stored);
            if (!stored) {
                values.put(name, resolved);
            }
            return resolved;
        }
        return v;
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
                return;
            }
        }
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            set(name.substring(0, name.length() - 3), value);
            return;
        }
        if (p != null && "basedata".equals(p.getKind()) && value != null && !(value instanceof DynamicObject) && !(value instanceof Ref)) {
            // An id set on a reference field is read back as the referenced object.
            value = isEmptyId(value) ? null : new Ref(p.getRefEntity(), value);
        }
        if (value == null && p != null && p.isCollection()) {
            values.remove(name); // an emptied entry or multi-select reads back as an empty collection
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection own = new DynamicObjectCollection(
                    p != null && p.getItemType() != null ? p.getItemType() : rows.getDynamicObjectType(), this);
            own.addAll(rows);
            value = own;
        }
        values.put(name, value);
    }

    private static boolean isEmptyId(Object v) {
        return v instanceof Number && ((Number) v).longValue() == 0L || "".equals(v) || "0".equals(v);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.containsKey(name) || name.contains(".") ? get(name) : null;
        if (v == null && !name.contains(".")) {
            DynamicProperty p = type.getProperty(name);
            DynamicObjectType rowType = p != null && p.getItemType() != null ? p.getItemType()
                    : new DynamicObjectType(name);
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType, this);
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return new BigDecimal(v.toString()).longValue();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
