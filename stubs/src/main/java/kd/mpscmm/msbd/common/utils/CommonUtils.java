// Stand-in for the sibling module's kd.mpscmm.msbd.common.utils.CommonUtils: emptiness checks.
package kd.mpscmm.msbd.common.utils;

import java.util.Collection;
import java.util.Map;

public class CommonUtils {
    /** True for null, a blank text, and an empty collection, map or array. */
    public static boolean isNull(Object value) {
        return value == null || value instanceof String && ((String) value).trim().isEmpty()
                || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value instanceof Map && ((Map<?, ?>) value).isEmpty()
                || value instanceof Object[] && ((Object[]) value).length == 0;
    }
}
