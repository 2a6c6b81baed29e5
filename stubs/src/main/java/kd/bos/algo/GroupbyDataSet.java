// Stand-in for the platform's kd.bos.algo.GroupbyDataSet: a grouping being built. finish() gives one row per
// group (none for no rows) with the key columns and then the aggregates, each named by its field or alias. sum
// gives a decimal and skips nulls (null when all are null); max and min skip nulls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.stub.Expr;
import kd.bos.stub.Values;

public class GroupbyDataSet {
    private final DataSet src;
    private final String[] keys;
    private final List<String[]> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet src, String[] keys) {
        this.src = src;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String expr, String alias) {
        aggs.add(new String[] {"sum", expr, alias});
        return this;
    }

    public GroupbyDataSet max(String field) {
        return max(field, field);
    }

    public GroupbyDataSet max(String expr, String alias) {
        aggs.add(new String[] {"max", expr, alias});
        return this;
    }

    public GroupbyDataSet min(String field) {
        return min(field, field);
    }

    public GroupbyDataSet min(String expr, String alias) {
        aggs.add(new String[] {"min", expr, alias});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = src.meta;
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : src.rows) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                Object v = r[meta.getFieldIndex(k)];
                key.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros() : v);
            }
            groups.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
        }
        Field[] fields = new Field[keys.length + aggs.size()];
        for (int i = 0; i < keys.length; i++) {
            fields[i] = meta.getField(keys[i], true);
        }
        for (int j = 0; j < aggs.size(); j++) {
            String[] a = aggs.get(j);
            boolean keepsType = !"sum".equals(a[0]) && meta.has(a[1]);
            fields[keys.length + j] = new Field(a[2], keepsType ? meta.getField(a[1], true).getDataType() : null);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> rows : groups.values()) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < keys.length; i++) {
                row[i] = rows.get(0)[meta.getFieldIndex(keys[i])];
            }
            for (int j = 0; j < aggs.size(); j++) {
                row[keys.length + j] = aggregate(aggs.get(j), rows);
            }
            out.add(row);
        }
        return new DataSet(DataSet.typed(fields, out), out);
    }

    private Object aggregate(String[] agg, List<Object[]> rows) {
        Expr.Parsed p = Expr.parse(agg[1]);
        Object acc = null;
        for (Object[] r : rows) {
            Object v = p.eval(name -> r[src.meta.getFieldIndex(name)]);
            if (v != null) {
                acc = Values.accumulate(agg[0], acc, v);
            }
        }
        return acc;
    }
}
