// Stand-in for the sibling module's kd.mpscmm.msbd.common.utils.CommonUtils: emptiness checks.
package kd.mpscmm.msbd.common.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class CommonUtils {
    /** True for null, an empty text, collection (DynamicObjectCollection too), map or array. */
    public static boolean isNull(Object value) {
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value != null && value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return value == null;
    }
}
