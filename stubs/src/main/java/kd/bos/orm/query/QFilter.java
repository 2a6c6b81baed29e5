// Stand-in for the platform's kd.bos.orm.query.QFilter: a condition on a field (or a field compared with a field),
// with nested and/or conditions. and() and or() change the receiver and return it; the nests are taken left to
// right. QFilter.of takes a small expression ("1=1", "a = ?", "a > b").
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final boolean valueIsField;
    private final String expression;
    private final Object[] params;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
        this.valueIsField = isExpressValue;
        this.expression = null;
        this.params = null;
    }

    private QFilter(String expression, Object[] params) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.valueIsField = false;
        this.expression = expression;
        this.params = params;
    }

    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, params);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isExpressValue() {
        return valueIsField;
    }

    /** The text of a filter made by of(), or null. */
    public String getExpression() {
        return expression;
    }

    public Object[] getParams() {
        return params;
    }

    public List<QFilterNest> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(expression != null ? expression
                : property + " " + cp + " " + (valueIsField ? value : show(value)));
        for (QFilterNest n : nests) {
            s.append(' ').append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return s.toString();
    }

    private static String show(Object v) {
        if (v instanceof String) {
            return "'" + v + "'";
        }
        if (v instanceof Object[]) {
            return java.util.Arrays.toString((Object[]) v).replace('[', '(').replace(']', ')');
        }
        if (v instanceof java.util.Collection) {
            return v.toString().replace('[', '(').replace(']', ')');
        }
        return String.valueOf(v);
    }

    public String toCurrentString() {
        return toString();
    }

    /** One nested condition and how it joins the ones before it. */
    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
