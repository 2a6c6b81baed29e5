// Stand-in for the platform's kd.bos.servicehelper.BusinessDataServiceHelper: loads whole bills (copies) from the
// in-memory store. A select list narrows a read by pk to id and its fields; filters pick bills with a matching row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return Meta.create(Meta.type(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> headers = Query.headers(entityName, filters);
        Query.sort(headers, orderBy, Query::read);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject h : headers) {
            out.add(Store.copy(h, false));
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get(type.getName(), pk);
            if (obj != null) {
                out.add(obj);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** References are read back from the store when they are used, so there is nothing to fill in advance. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return pk == null ? null : Store.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        DynamicObject obj = loadSingle(pk, entityName);
        if (obj != null) {
            Set<String> keep = new HashSet<>(Collections.singleton("id"));
            for (Query.Column column : Query.columns(selectProperties)) {
                keep.add(column.path.split("\\.")[0]);
            }
            obj.getValueMap().keySet().retainAll(keep);
        }
        return obj;
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] all = load(entityName, selectProperties, filters);
        return all.length == 0 ? null : all[0];
    }

    /**
     * All three cache readers here go straight to the store with no cache between, unlike the
     * platform, which serves them from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName, selectProperties);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, selectProperties, filters)) {
            out.put(obj.getPkValue(), obj);
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject obj : load(pks, Meta.type(entityName))) {
            out.put(obj.getPkValue(), obj);
        }
        return out;
    }
}
