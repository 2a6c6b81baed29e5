// Stand-in for the platform's kd.bos.algox.DataSetX: a data set of the parallel engine, here a kd.bos.algo.DataSet
// in memory whose operations it hands on. reduceGroup on a data set that is not grouped gives the function all rows
// in one call, each a RowX copy that it may change and collect; the result has the function's result meta. A
// grouping (groupBy with max/min/sum) is itself a data set: the aggregated rows. fromDataSet/toDataSet are the host
// side (the report framework wraps its data for the transforms and reads it back).
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class DataSetX {
    private final DataSet data;

    DataSetX(DataSet data) {
        this.data = data;
    }

    public static DataSetX fromDataSet(DataSet data) {
        return new DataSetX(data);
    }

    public DataSet toDataSet() {
        return data;
    }

    public RowMeta getRowMeta() {
        return toDataSet().getRowMeta();
    }

    public DataSetX select(String[] items) {
        return new DataSetX(toDataSet().select(items));
    }

    public DataSetX filter(String condition) {
        return new DataSetX(toDataSet().where(condition));
    }

    public DataSetX orderBy(String[] items) {
        return new DataSetX(toDataSet().orderBy(items));
    }

    public GroupbyDataSetX groupBy(String[] keys) {
        return new GroupbyDataSetX(toDataSet().groupBy(keys));
    }

    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(toDataSet().leftJoin(right.toDataSet()));
    }

    public DataSetX reduceGroup(GroupReduceFunction function) {
        DataSet src = toDataSet();
        function.sourceRowMeta = src.getRowMeta();
        int size = src.getRowMeta().getFields().length;
        List<RowX> rows = new ArrayList<>();
        for (Row r : src) {
            RowX x = new RowX(size);
            for (int i = 0; i < size; i++) {
                x.set(i, r.get(i));
            }
            rows.add(x);
        }
        DataSetBuilder out = Algo.create("algox").createDataSetBuilder(function.getResultRowMeta());
        function.reduce(rows, x -> out.append(x.values));
        return new DataSetX(out.build());
    }
}
