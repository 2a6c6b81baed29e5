// Stand-in for the platform's kd.bos.algo.DataSet: rows in memory with a RowMeta. Every operation returns a new
// data set and leaves this one as it was, so a data set can be read more than once (until it is closed).
// select/where take expressions of kd.bos.stub.Expr over the column names, "expr as alias" in a select.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import kd.bos.stub.Expr;
import kd.bos.stub.Query;
import kd.bos.stub.Values;

public class DataSet implements Iterable<Row>, AutoCloseable {
    final RowMeta meta;
    final List<Object[]> rows;
    private boolean closed;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        if (closed) {
            throw new IllegalStateException("the data set is closed");
        }
        return rows.stream().map(r -> new Row(meta, r)).iterator();
    }

    @Override
    public void close() {
        closed = true;
    }

    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    /** Columns as a comma list of fields and expressions ("a, b * -1 as c"). */
    public DataSet select(String items) {
        return select(Expr.splitList(items).toArray(new String[0]));
    }

    public DataSet select(String[] items) {
        List<Object[][]> pairs = new ArrayList<>();
        for (Object[] r : rows) {
            pairs.add(new Object[][] {r, null});
        }
        int[] sides = new int[items.length];
        Arrays.fill(sides, LEFT);
        return project(meta, null, pairs, items, sides);
    }

    public DataSet where(String condition) {
        Expr.Parsed p = Expr.parse(condition);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (Values.toBoolean(p.eval(name -> r[meta.getFieldIndex(name)]))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet orderBy(String[] items) {
        List<Object[]> out = new ArrayList<>(rows);
        Query.sort(out, String.join(",", items), (r, name) -> r[meta.getFieldIndex(name)]);
        return new DataSet(meta, out);
    }

    /** Rows of both; the columns match by position, and a null-typed column takes the other side's type. */
    public DataSet union(DataSet other) {
        Field[] mine = meta.getFields();
        Field[] theirs = other.meta.getFields();
        if (mine.length != theirs.length) {
            throw new IllegalArgumentException("union of " + mine.length + " and " + theirs.length + " columns");
        }
        for (int i = 0; i < mine.length; i++) {
            if (mine[i].getDataType() == DataType.NullType) {
                mine[i] = new Field(mine[i].getName(), theirs[i].getDataType());
            }
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.addAll(other.rows);
        return new DataSet(new RowMeta(mine), out);
    }

    public DataSet addNullField(String[] names) {
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.getFields().length + names.length);
        for (int i = 0; i < names.length; i++) {
            fields[fields.length - names.length + i] = new Field(names[i], DataType.NullType);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            out.add(Arrays.copyOf(r, fields.length));
        }
        return new DataSet(new RowMeta(fields), out);
    }

    public GroupbyDataSet groupBy() {
        return groupBy(new String[0]);
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    public JoinDataSet rightJoin(DataSet right) {
        return join(right, JoinType.RIGHT);
    }

    /** The number of rows with a value in the field, or of distinct values. */
    public int count(String field, boolean distinct) {
        int i = meta.getFieldIndex(field);
        List<Object> values = new ArrayList<>();
        for (Object[] r : rows) {
            if (r[i] != null) {
                values.add(r[i]);
            }
        }
        return distinct ? new HashSet<>(values).size() : values.size();
    }

    static final int LEFT = 0;
    static final int RIGHT = 1;
    static final int LEFT_FIRST = 2;

    /** Evaluates the items on each pair of rows (a right row only after a join); sides[i] says where names resolve. */
    static DataSet project(RowMeta lm, RowMeta rm, List<Object[][]> pairs, String[] items, int[] sides) {
        Field[] fields = new Field[items.length];
        Expr.Parsed[] parsed = new Expr.Parsed[items.length];
        for (int i = 0; i < items.length; i++) {
            String[] ea = Expr.splitAlias(items[i]);
            parsed[i] = Expr.parse(ea[0]);
            String name = ea[1] == null ? ea[0] : ea[1];
            DataType type = null;
            if (parsed[i].fields.size() == 1 && parsed[i].fields.contains(ea[0])) {
                RowMeta side = sides[i] == RIGHT || sides[i] == LEFT_FIRST && !lm.has(ea[0]) ? rm : lm;
                type = side.getField(ea[0], true).getDataType();
            }
            fields[i] = new Field(name, type);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[][] pair : pairs) {
            Object[] row = new Object[items.length];
            for (int i = 0; i < items.length; i++) {
                int side = sides[i];
                Function<String, Object> value = name -> {
                    boolean left = side == LEFT || side == LEFT_FIRST && lm.has(name);
                    Object[] r = left ? pair[0] : pair[1];
                    int index = (left ? lm : rm).getFieldIndex(name);
                    return r == null ? null : r[index];
                };
                row[i] = parsed[i].eval(value);
            }
            out.add(row);
        }
        return new DataSet(typed(fields, out), out);
    }

    /** The meta of the fields, where a field without a type takes that of its first value. */
    static RowMeta typed(Field[] fields, List<Object[]> rows) {
        Field[] out = fields.clone();
        for (int i = 0; i < out.length; i++) {
            if (out[i].getDataType() == null) {
                DataType t = DataType.NullType;
                for (Object[] r : rows) {
                    if (r[i] != null) {
                        t = DataType.ofValue(r[i]);
                        break;
                    }
                }
                out[i] = new Field(out[i].getName(), t);
            }
        }
        return new RowMeta(out);
    }
}
