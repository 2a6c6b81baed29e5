// Stand-in for the platform's kd.bos.entity.report.FilterInfo: the values of a report's filter fields by key (a
// multi-select base data field gives a DynamicObjectCollection of the chosen objects, a boolean false when unset).
// setValue and getValues are the host side: the filter form fills it, the report framework reads it whole.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo implements Serializable {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object getValue(String key) {
        return values.get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) values.get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) values.get(key);
    }

    public Date getDate(String key) {
        return (Date) values.get(key);
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }
}
