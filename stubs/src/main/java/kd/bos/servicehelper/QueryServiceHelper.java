// Stand-in for the platform's kd.bos.servicehelper.QueryServiceHelper: flat query rows from the in-memory store,
// one per entry row when the select or a filter names an entry path. A row answers its column names (the alias,
// or the path as written); a reference column gives the referenced id. queryDataSet gives the same rows as a
// kd.bos.algo.DataSet whose column types follow the metadata kinds of the paths (else the first value).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Query;
import kd.bos.stub.Values;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top) {
        List<Query.Column> columns = Query.columns(selectFields);
        List<String> paths = new ArrayList<>();
        for (Query.Column c : columns) {
            paths.add(c.path);
        }
        List<Query.Ctx> rows = Query.rows(entityName, paths, filters);
        Query.sort(rows, orderBys, Query.Ctx::value);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (Query.Ctx ctx : rows) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (Query.Column c : columns) {
                Object v = ctx.value(c.path);
                row.getValueMap().put(c.name, Values.plain(v));
            }
            out.add(row);
        }
        return out;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.rows(entityName, new ArrayList<>(), filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter("id", "=", pk).toArray());
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBys);
        List<Query.Column> columns = Query.columns(selectFields);
        Field[] fields = new Field[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            Query.Column c = columns.get(i);
            DynamicProperty p = property(entityName, c.path);
            DataType type = p == null ? null : DataType.ofKind(p.getKind());
            for (int r = 0; type == null || type == DataType.NullType && r < rows.size(); r++) {
                type = DataType.ofValue(r < rows.size() ? rows.get(r).getValueMap().get(c.name) : null);
            }
            fields[i] = new Field(c.name, type);
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        for (DynamicObject row : rows) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = row.getValueMap().get(columns.get(i).name);
            }
            builder.append(values);
        }
        return builder.build();
    }

    /** The declared property a dotted path ends at, through entries and references; null when undeclared. */
    private static DynamicProperty property(String entity, String path) {
        DynamicObjectType type = Meta.type(entity);
        DynamicProperty p = null;
        for (String seg : path.split("\\.")) {
            p = type == null ? null : type.getProperty(seg);
            if (p == null) {
                return null;
            }
            type = p.getItemType() != null ? p.getItemType() : p.getRefEntity() != null ? Meta.type(p.getRefEntity()) : null;
        }
        return p;
    }
}
