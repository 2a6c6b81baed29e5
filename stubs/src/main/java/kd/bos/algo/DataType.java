// Stand-in for the platform's kd.bos.algo.DataType: the type of a data set column. NullType is the type of a
// column added by addNullField; it takes the type of the other side in a union.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.stub.Values;

public enum DataType {
    LongType, IntegerType, BigDecimalType, StringType, BooleanType, DateType, NullType;

    /** The type of a stored field kind as metadata names it, or null when the kind says nothing. */
    public static DataType ofKind(String kind) {
        switch (kind) {
            case "basedata":
                return LongType;
            case "integer":
                return IntegerType;
            case "decimal":
            case "qty":
                return BigDecimalType;
            case "text":
            case "combo":
                return StringType;
            case "boolean":
                return BooleanType;
            case "date":
                return DateType;
            default:
                return null;
        }
    }

    /** The type of a value, for columns whose type nothing declares. */
    public static DataType ofValue(Object v) {
        return v == null ? NullType : v instanceof Long ? LongType : v instanceof Integer ? IntegerType
                : v instanceof Number ? BigDecimalType : v instanceof Boolean ? BooleanType
                : v instanceof Date ? DateType : StringType;
    }

    /** A value as a column of this type holds it. */
    public Object cast(Object v) {
        v = Values.plain(v);
        if (v == null || this == NullType) {
            return v;
        }
        switch (this) {
            case LongType:
                return v instanceof Long ? v : Values.toDecimal(v).longValue();
            case IntegerType:
                return v instanceof Integer ? v : Values.toDecimal(v).intValue();
            case BigDecimalType:
                return v instanceof BigDecimal ? v : Values.toDecimal(v);
            case BooleanType:
                return Values.toBoolean(v);
            case DateType:
                return Values.toDate(v);
            default:
                return v.toString();
        }
    }
}
