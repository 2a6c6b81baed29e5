// Stand-in for the sibling module's kd.mpscmm.msbd.common.utils.CommonUtils.
package kd.mpscmm.msbd.common.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class CommonUtils {
    /** True for null, an empty text, collection, map or array. */
    public static boolean isNull(Object value) {
        return value == null || value instanceof CharSequence && ((CharSequence) value).length() == 0
                || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value instanceof Map && ((Map<?, ?>) value).isEmpty()
                || value.getClass().isArray() && Array.getLength(value) == 0;
    }
}
