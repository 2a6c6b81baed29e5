// Stand-in for the platform's grouping of a kd.bos.algox.DataSetX: aggregates chain, and the grouping reads as the
// data set of its aggregated rows (the key columns, then each aggregate under its alias or field name).
package kd.bos.algox;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;

public class GroupbyDataSetX extends DataSetX {
    private final GroupbyDataSet group;

    GroupbyDataSetX(GroupbyDataSet group) {
        super(null);
        this.group = group;
    }

    public GroupbyDataSetX max(String field, String alias) {
        group.max(field, alias);
        return this;
    }

    public GroupbyDataSetX min(String field, String alias) {
        group.min(field, alias);
        return this;
    }

    public GroupbyDataSetX sum(String field) {
        group.sum(field);
        return this;
    }

    @Override
    public DataSet toDataSet() {
        return group.finish();
    }
}
