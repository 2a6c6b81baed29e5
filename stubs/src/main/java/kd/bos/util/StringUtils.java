// Stand-in for the platform's kd.bos.util.StringUtils.
package kd.bos.util;

/**
 * Null counts as empty text.
 */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
