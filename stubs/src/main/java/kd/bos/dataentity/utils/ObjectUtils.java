// Stand-in for the platform's kd.bos.dataentity.utils.ObjectUtils: emptiness of a value.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

public class ObjectUtils {
    /** Null, an empty text, collection, map or array. */
    public static boolean isEmpty(Object value) {
        return value == null || value instanceof CharSequence && ((CharSequence) value).length() == 0
                || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value instanceof Map && ((Map<?, ?>) value).isEmpty()
                || value.getClass().isArray() && java.lang.reflect.Array.getLength(value) == 0;
    }
}
