// Stand-in for the sibling module's kd.mpscmm.msbd.common.utils.MethodParameterUtil: reads a validator's custom
// parameter text. Format (fixed here, used by the metadata): "key=value;key=value", spaces around keys and values
// ignored, e.g. "ischecksourcectrl=true;number=billno". A property mapping is an entry of the same text that names
// the field for a key; a key with no entry maps to itself.
package kd.mpscmm.msbd.common.utils;

public class MethodParameterUtil {
    /** The value of the key, or null when the text is empty or lacks the key. */
    public static String getValue(String customParameter, String key) {
        if (customParameter == null) {
            return null;
        }
        for (String pair : customParameter.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equals(key)) {
                return pair.substring(eq + 1).trim();
            }
        }
        return null;
    }

    /** The field name the text maps the key to, or the key itself. */
    public static String getProperytMappingValue(String customParameter, String key) {
        String value = getValue(customParameter, key);
        return value == null || value.isEmpty() ? key : value;
    }
}
