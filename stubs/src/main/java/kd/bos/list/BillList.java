// Stand-in for the platform's kd.bos.list.BillList: a list control of a form over the entry rows of an entity
// (declared in the form's "controls" as "billlist:<entity>.<entry>", see kd.bos.stub.FormView). refresh() binds
// it: its before-bind listeners hear it first, then every entry row that passes its filter is listed. Host side:
// getRows, select (the user ticks listed rows) and clickLink (the user clicks the bill number of a listed row).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class BillList extends Control {
    /** The user's display options of a list (display only: the stand-in lists one row per entry row anyway). */
    public static class ListUserOption {
        public void setMergeRow(boolean mergeRow) {
        }
    }

    private final String entity;
    private final String entry;
    private final ListUserOption userOption = new ListUserOption();
    private final List<BeforeBindDataListener> bindListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> linkListeners = new ArrayList<>();
    private FilterParameter filterParameter = new FilterParameter();
    private List<ListSelectedRow> rows = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private Object focusRowPkId;

    public BillList(String key, String entityAndEntry) {
        super(key);
        int dot = entityAndEntry.indexOf('.');
        this.entity = entityAndEntry.substring(0, dot);
        this.entry = entityAndEntry.substring(dot + 1);
    }

    public ListUserOption getListUserOption() {
        return userOption;
    }

    public void addBeforeBindDataListener(BeforeBindDataListener listener) {
        bindListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        linkListeners.add(listener);
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void refresh() {
        BeforeBindDataEvent e = new BeforeBindDataEvent(this);
        new ArrayList<>(bindListeners).forEach(l -> l.beforeBindData(e));
        QFilter filter = filterParameter.getFilter();
        rows = new ArrayList<>();
        for (Query.Ctx ctx : Query.rows(entity, List.of(entry + ".id"), filter == null ? null : filter.toArray())) {
            rows.add(new ListSelectedRow(ctx.header.getPkValue(), ctx.value(entry + ".id")));
        }
    }

    public void clearSelection() {
        selected.clear();
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    // ---- host side

    /** The listed rows (bill id, entry id), as the last refresh bound them. */
    public List<ListSelectedRow> getRows() {
        return rows;
    }

    /** The user ticks listed rows by their index. */
    public void select(int... indexes) {
        for (int i : indexes) {
            selected.add(rows.get(i));
        }
    }

    /** The user clicks the link of a listed row: it gets the focus and the link listeners hear it. */
    public void clickLink(int index) {
        focusRowPkId = rows.get(index).getPrimaryKeyValue();
        HyperLinkClickEvent e = new HyperLinkClickEvent(this);
        new ArrayList<>(linkListeners).forEach(l -> l.hyperLinkClick(e));
    }
}
