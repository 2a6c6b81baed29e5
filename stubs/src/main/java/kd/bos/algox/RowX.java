// Stand-in for the platform's kd.bos.algox.RowX: one row of a DataSetX, its values by position.
package kd.bos.algox;

import java.math.BigDecimal;

import kd.bos.algo.DataType;

public class RowX {
    final Object[] values;

    public RowX(int size) {
        values = new Object[size];
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        return values[index] == null ? null : values[index].toString();
    }

    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.BigDecimalType.cast(values[index]);
    }
}
