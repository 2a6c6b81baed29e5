// Stand-in for the platform's join of two kd.bos.algox.DataSetX: on(left, right) chains; select(left, right) takes
// each list from its own side and gives the joined data set.
package kd.bos.algox;

import kd.bos.algo.JoinDataSet;

public class JoinDataSetX {
    private final JoinDataSet join;

    JoinDataSetX(JoinDataSet join) {
        this.join = join;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        join.on(leftField, rightField);
        return this;
    }

    public DataSetX select(String[] leftFields, String[] rightFields) {
        return new DataSetX(join.select(leftFields, rightFields).finish());
    }
}
