// Stand-in for the platform's kd.bos.form.field.events.AfterF7SelectEvent: the rows picked in a pick list.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private final int currentRowIndex;
    private final ListSelectedRowCollection rows;

    public AfterF7SelectEvent(Object source, int currentRowIndex, ListSelectedRowCollection rows) {
        super(source);
        this.currentRowIndex = currentRowIndex;
        this.rows = rows;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return rows;
    }
}
