// Part of the stand-in platform: how stored values compare and add up (sum, max, min), as a database would.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Compares stored values as a query would: plain turns references into their ids and localized,
 * character and enum values into text; eq and compare then try numbers as BigDecimal (so 2, 2.00
 * and "2" are equal), dates parsed from text or taken as epoch millis, booleans, or two
 * Comparables of one class, and fall back to comparing the texts when none of these fits. Nulls
 * equal only nulls and sort first. accumulate folds a sum, max or min by these rules, and in and
 * like build on eq.
 */
public final class Values {
    private Values() {
    }

    /** A reference becomes its id, a localized text its text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Ref) {
            return ((Ref) v).id;
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    public static boolean eq(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        Integer c = compareOrNull(a, b);
        return c != null ? c == 0 : a.toString().equals(b.toString());
    }

    /** Orders two values; nulls come first. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer c = compareOrNull(a, b);
        return c != null ? c : a.toString().compareTo(b.toString());
    }

    private static Integer compareOrNull(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            return da == null || db == null ? null : da.compareTo(db);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = toDecimalOrNull(a);
            BigDecimal nb = toDecimalOrNull(b);
            return na == null || nb == null ? null : na.compareTo(nb);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            int c = ((Comparable<Object>) a).compareTo(b);
            return c;
        }
        return null;
    }

    public static BigDecimal toDecimal(Object v) {
        BigDecimal d = toDecimalOrNull(plain(v));
        return d == null ? BigDecimal.ZERO : d;
    }

    private static BigDecimal toDecimalOrNull(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** One step of a sum, max or min: the running value (null before the first) with v taken in. */
    public static Object accumulate(String op, Object acc, Object v) {
        if ("sum".equals(op)) {
            return acc == null ? toDecimal(v) : ((BigDecimal) acc).add(toDecimal(v));
        }
        return acc == null || compare(v, acc) * ("max".equals(op) ? 1 : -1) > 0 ? v : acc;
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                return fmt.parse(s);
            } catch (ParseException e) {
                // next format
            }
        }
        return null;
    }

    public static boolean in(Object a, Object list) {
        if (list == null) {
            return false;
        }
        if (list.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(list);
            java.util.List<Object> l = new java.util.ArrayList<>();
            for (int i = 0; i < n; i++) {
                l.add(java.lang.reflect.Array.get(list, i));
            }
            list = l;
        }
        if (list instanceof Collection) {
            for (Object o : (Collection<?>) list) {
                if (eq(a, o)) {
                    return true;
                }
            }
            return false;
        }
        return eq(a, list);
    }

    public static boolean like(Object a, Object pattern) {
        if (a == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toString().toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(plain(a).toString()).matches();
    }
}
