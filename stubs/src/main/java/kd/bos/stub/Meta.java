// Part of the stand-in platform: reads entity metadata from metadata/<number>.json on the class path.
//
// File format (one JSON object per entity or form; every key but "fields" is optional):
// {
//   "name": "采购订单",                       display name
//   "app": "pm",                             app id of the entity
//   "fields": { "<key>": "<kind>", ... },    header fields
//   "entries": { "<entry key>": { "name": "...", "fields": {...}, "entries": {...} } },
//   "operations": {...},                     operation bindings, read by OperationServiceHelper (format there)
//   "plugins": [...], "controls": {...},         a form's plug-ins and other controls, and its "operations":
//                                            read by kd.bos.stub.FormView (the form id is its entity)
//   ...                                      further sections read by other parts of the stand-in
// }
// Kinds: text, date, boolean, integer, decimal, qty, combo, basedata:<entity>, mulbasedata:<entity>. A kind may end
// in "=<text>", the field's default value ("combo=A"), which new objects and new entry rows start with.
// Every header has "id"; every entry row has "id" and "seq"; a mulbasedata value is a collection of rows that
// hold "fbasedataid" (the referenced object). An entity with no file is schemaless: it takes any property.
package kd.bos.stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.QtyProp;

public final class Meta {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> RAW = new ConcurrentHashMap<>();
    private static final JSONObject NONE = new JSONObject();

    private Meta() {
    }

    /** The metadata file of an entity or form, or null when there is none. */
    public static JSONObject raw(String number) {
        JSONObject json = RAW.computeIfAbsent(number, n -> {
            String text = Resources.text("metadata/" + n + ".json");
            return text == null ? NONE : JSON.parseObject(text);
        });
        return json == NONE ? null : json;
    }

    /** The header type of an entity; schemaless when no metadata file declares it. */
    public static MainEntityType type(String number) {
        return TYPES.computeIfAbsent(number, n -> {
            JSONObject json = raw(n);
            MainEntityType type = new MainEntityType(n);
            if (json != null) {
                type.setAppId(json.getString("app"));
                read(type, json);
            }
            return type;
        });
    }

    private static void read(DynamicObjectType type, JSONObject json) {
        if (json.getString("name") != null) {
            type.setDisplayName(new LocaleString(json.getString("name")));
        }
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                type.addProperty(property(key, fields.getString(key), type));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                EntryType rowType = new EntryType(key);
                rowType.setParent(type);
                rowType.addProperty(new DynamicProperty("seq", "integer", null, rowType));
                read(rowType, entries.getJSONObject(key));
                DynamicProperty entry = new DynamicProperty(key, "entry", null, type);
                entry.setItemType(rowType);
                type.addProperty(entry);
            }
        }
    }

    /** A new object of a type, its fields set to their default values. */
    public static DynamicObject create(DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (DynamicProperty p : type.getProperties()) {
            if (p.getDefaultValue() != null) {
                obj.set(p.getName(), p.getDefaultValue());
            }
        }
        return obj;
    }

    private static DynamicProperty property(String key, String spec, DynamicObjectType parent) {
        int eq = spec.indexOf('=');
        if (eq >= 0) {
            DynamicProperty p = property(key, spec.substring(0, eq), parent);
            p.setDefaultValue(spec.substring(eq + 1));
            return p;
        }
        int colon = spec.indexOf(':');
        String kind = colon < 0 ? spec : spec.substring(0, colon);
        String ref = colon < 0 ? null : spec.substring(colon + 1);
        if ("qty".equals(kind)) {
            return new QtyProp(key, parent);
        }
        DynamicProperty p = new DynamicProperty(key, kind, ref, parent);
        if ("mulbasedata".equals(kind)) {
            DynamicObjectType rowType = new DynamicObjectType(key);
            rowType.setParent(parent);
            rowType.addProperty(new DynamicProperty("fbasedataid", "basedata", ref, rowType));
            p.setItemType(rowType);
        }
        return p;
    }
}
