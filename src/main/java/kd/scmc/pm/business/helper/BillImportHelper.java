package kd.scmc.pm.business.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * Import and API creation of bills. An import file gives each base data value as a map naming the property it is
 * looked up by ({"importprop": "number", "number": "P1"}); the API gives {"number": "P1"} or {"id": 1}. A
 * multi-language text comes as {"zh_CN": "..."}, an entry as a list of row maps.
 */
public class BillImportHelper {
    private static final String BILLCRETYPE = "billcretype";
    private static final String IMPORT = "import";
    private static final String API = "api";

    /** Marks in the page cache ("billcretype") whether the rows come from an import file or from the API. */
    public static void billCreTypeFlag(IPageCache pageCache, List<Map<String, Object>> sourceDataList) {
        pageCache.put(BILLCRETYPE, hasImportProp(sourceDataList) ? IMPORT : API);
    }

    private static boolean hasImportProp(Object value) {
        if (value instanceof Map && ((Map<?, ?>) value).containsKey("importprop")) {
            return true;
        }
        Collection<?> items = value instanceof Map ? ((Map<?, ?>) value).values()
                : value instanceof Collection ? (Collection<?>) value : List.of();
        return items.stream().anyMatch(BillImportHelper::hasImportProp);
    }

    public static boolean isImport(String billCreType) {
        return IMPORT.equals(billCreType);
    }

    public static boolean isAPI(String billCreType) {
        return API.equals(billCreType);
    }

    /**
     * One value of an import or API row as a map: a base data value with "importprop" naming its key property
     * ("number", else "id", when the API left it out), a text by language, an entry as {"sourceData": rows}.
     * Null when the value is none of these.
     */
    public static Map<?, ?> format4ImportAndApi(Object value) {
        if (value instanceof List) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("sourceData", value);
            return entry;
        }
        if (!(value instanceof Map)) {
            return null;
        }
        Map<Object, Object> map = new LinkedHashMap<>((Map<?, ?>) value);
        if (!map.containsKey("importprop") && (map.containsKey("number") || map.containsKey("id"))) {
            map.put("importprop", map.containsKey("number") ? "number" : "id");
        }
        return map;
    }
}
