// Stand-in for the platform's kd.bos.dataentity.utils.StringUtils.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }
}
