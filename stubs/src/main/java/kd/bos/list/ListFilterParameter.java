// Stand-in for the platform's kd.bos.list.ListFilterParameter: a list's filter plus the filters added to it; a row
// is listed when it passes all of them.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter extends FilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Every filter of the list (host side: what a list or pick list applies). */
    public QFilter[] all() {
        List<QFilter> all = new ArrayList<>(qFilters);
        all.add(getFilter());
        return all.toArray(new QFilter[0]);
    }
}
