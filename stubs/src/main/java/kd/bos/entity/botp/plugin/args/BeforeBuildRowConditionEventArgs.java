// Stand-in for the platform's BeforeBuildRowConditionEventArgs: extra conditions on the source rows of a push.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;

public class BeforeBuildRowConditionEventArgs {
    private final List<ListSelectedRow> selectedRows;
    private final List<QFilter> custQFilters = new ArrayList<>();
    private String custFilterExpression;
    private String custFilterDesc;

    public BeforeBuildRowConditionEventArgs(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public List<QFilter> getCustQFilters() {
        return custQFilters;
    }

    public String getCustFilterExpression() {
        return custFilterExpression;
    }

    public void setCustFilterExpression(String custFilterExpression) {
        this.custFilterExpression = custFilterExpression;
    }

    public String getCustFilterDesc() {
        return custFilterDesc;
    }

    public void setCustFilterDesc(String custFilterDesc) {
        this.custFilterDesc = custFilterDesc;
    }
}
