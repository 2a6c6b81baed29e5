// Stand-in for the platform's kd.bos.algo.RowMeta: the columns of a data set. Names are matched ignoring case.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** The position of a column; fails when there is none. */
    public int getFieldIndex(String name) {
        Integer i = index.get(name.toLowerCase());
        if (i == null) {
            throw new IllegalArgumentException("no field " + name + " in " + String.join(",", getFieldNames()));
        }
        return i;
    }

    /** The column of that name; null when there is none and failOnMissing is false. */
    public Field getField(String name, boolean failOnMissing) {
        Integer i = index.get(name.toLowerCase());
        if (i == null && failOnMissing) {
            getFieldIndex(name);
        }
        return i == null ? null : fields[i];
    }

    boolean has(String name) {
        return index.containsKey(name.toLowerCase());
    }
}
