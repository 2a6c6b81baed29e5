// Stand-in for the platform's kd.bos.algox.GroupReduceFunction: the user function of DataSetX.reduceGroup, which
// sets the source meta before it asks for the result meta and the rows.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction {
    RowMeta sourceRowMeta;

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }
}
