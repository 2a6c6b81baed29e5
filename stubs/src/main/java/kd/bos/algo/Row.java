// Stand-in for the platform's kd.bos.algo.Row: one row of a data set, read by column name or position. Typed
// getters convert the value and give null for null.
package kd.bos.algo;

import java.math.BigDecimal;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        return values[meta.getFieldIndex(name)];
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        return (Long) DataType.LongType.cast(get(name));
    }

    public Integer getInteger(String name) {
        return (Integer) DataType.IntegerType.cast(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) DataType.BigDecimalType.cast(get(name));
    }

    public Boolean getBoolean(String name) {
        return (Boolean) DataType.BooleanType.cast(get(name));
    }
}
