// Stand-in for the platform's kd.bos.entity.datamodel.ListSelectedRow: a picked or selected list row (a bill, and
// an entry row of it when the list shows entries).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;
    private Object entryPrimaryKeyValue;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this(primaryKeyValue, null);
    }

    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }
}
