// Stand-in for the platform's kd.bos.entity.filter.FilterParameter: the filter of a list.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterParameter {
    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
