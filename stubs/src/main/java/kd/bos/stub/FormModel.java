// Part of the stand-in platform: the data model of an open form (kd.bos.entity.datamodel.IDataModel) over one
// DynamicObject of the form's entity. Entry fields live on a row of their entry (a sub-entry on the current row of
// its parent entry). A changed value fires propertyChanged on the form's plug-ins unless inside beginInit/endInit;
// setting the same value again fires nothing. Numbers set on decimal and qty fields become BigDecimal, and
// LocalDate(Time) or text set on date fields become Date, as the platform's fields convert them; a multi-select base
// data field takes ids or objects (one, an array or a collection) and holds them as rows of "fbasedataid".
package kd.bos.stub;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormModel implements IDataModel {
    private final MainEntityType type;
    private final FormView view;
    private final Map<String, Integer> current = new HashMap<>();
    private DynamicObject data;
    private int init;

    FormModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        createNewData();
    }

    /** Host side: starts on a new, empty data entity. */
    public void createNewData() {
        data = Meta.create(type);
        current.clear();
    }

    /** The declared property, or a plain text property of the header for an undeclared key. */
    DynamicProperty property(String key) {
        Object p = type.findProperty(key);
        return p instanceof DynamicProperty ? (DynamicProperty) p : new DynamicProperty(key, "text", null, type);
    }

    /** The entry a property lives in, or null for a header field. */
    String entryOf(DynamicProperty p) {
        return p.getParent() == type ? null : p.getParent().getName();
    }

    private DynamicObject owner(DynamicProperty p, int row) {
        String entry = entryOf(p);
        return entry == null ? data : getEntryRowEntity(entry, row);
    }

    public Object getValue(String key) {
        DynamicProperty p = property(key);
        String entry = entryOf(p);
        return owner(p, entry == null ? 0 : getEntryCurrentRowIndex(entry)).get(key);
    }

    public Object getValue(String key, int row) {
        return owner(property(key), row).get(key);
    }

    public void setValue(String key, Object value) {
        DynamicProperty p = property(key);
        String entry = entryOf(p);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    public void setValue(String key, Object value, int row) {
        DynamicProperty p = property(key);
        DynamicObject owner = owner(p, row);
        Object old = owner.get(key);
        owner.set(key, convert(p, value));
        Object now = owner.get(key);
        if (init == 0 && !Values.eq(old, now)) {
            view.propertyChanged(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(row, owner, old, now)}));
        }
    }

    static Object convert(DynamicProperty p, Object v) {
        String kind = p.getKind();
        if ("mulbasedata".equals(kind) && v != null && !(v instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType(), null);
            Collection<?> ids = v instanceof Object[] ? Arrays.asList((Object[]) v)
                    : v instanceof Collection ? (Collection<?>) v : List.of(v);
            for (Object id : ids) {
                rows.addNew().set("fbasedataid", id);
            }
            return rows;
        }
        if (("decimal".equals(kind) || "qty".equals(kind)) && (v instanceof Number || v instanceof String)) {
            return DynamicObject.toBigDecimal(v);
        }
        if ("date".equals(kind)) {
            if (v instanceof LocalDate) {
                v = ((LocalDate) v).atStartOfDay();
            }
            return v instanceof LocalDateTime ? java.util.Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant())
                    : Values.toDate(v);
        }
        return v;
    }

    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.addNew();
        return rows.size() - 1;
    }

    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entry);
        }
        return rows;
    }

    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        DynamicObjectType rowType = type.getAllEntities().get(entry);
        DynamicObjectType parent = rowType.getParent();
        DynamicObject holder = parent == type ? data : getEntryRowEntity(parent.getName(), getEntryCurrentRowIndex(parent.getName()));
        return holder.getDynamicObjectCollection(entry);
    }

    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }

    public int getEntryCurrentRowIndex(String entry) {
        return current.getOrDefault(entry, 0);
    }

    /** Host side: the row the user works on (focus). */
    public void setEntryCurrentRowIndex(String entry, int row) {
        current.put(entry, row);
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public void beginInit() {
        init++;
    }

    public void endInit() {
        init--;
    }
}
