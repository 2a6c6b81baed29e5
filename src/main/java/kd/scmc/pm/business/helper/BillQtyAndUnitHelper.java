package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Quantities between units. Conversion rates are stored as bd_unitconv rows: material (the material master; empty:
 * every material), fromunit, tounit and rate (1 fromunit = rate tounit). A rate of the material comes before a
 * rate for every material; a rate stored the other way round is inverted. A unit (bd_measureunits) keeps its number
 * of decimals in "precision" and how quantities round to it in "rounding" (1 or empty: half up, 2: up, 3: down).
 */
public class BillQtyAndUnitHelper {
    /** The quantity in the target unit; zero when a unit is missing or no rate joins the two units. */
    public static BigDecimal getDesQtyConv(Long materialMasterId, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        if (srcUnit == null || desUnit == null || srcQty == null) {
            return BigDecimal.ZERO;
        }
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return srcQty;
        }
        BigDecimal rate = rate(materialMasterId, srcUnit.getPkValue(), desUnit.getPkValue());
        BigDecimal back = rate == null ? rate(materialMasterId, desUnit.getPkValue(), srcUnit.getPkValue()) : null;
        return rate != null ? srcQty.multiply(rate)
                : back != null ? srcQty.divide(back, MathContext.DECIMAL64) : BigDecimal.ZERO;
    }

    private static BigDecimal rate(Long materialMasterId, Object from, Object to) {
        QFilter filter = new QFilter("fromunit", "=", from).and(new QFilter("tounit", "=", to));
        BigDecimal general = null;
        for (DynamicObject row : QueryServiceHelper.query("bd_unitconv", "material, rate", filter.toArray())) {
            long material = row.getLong("material");
            if (materialMasterId != null && material == materialMasterId) {
                return row.getBigDecimal("rate");
            }
            general = material == 0L ? row.getBigDecimal("rate") : general;
        }
        return general;
    }

    /** The decimals of quantities in the unit; 0 without a unit. */
    public static int getPrecision(DynamicObject unit) {
        return unit == null ? 0 : unit.getInt("precision");
    }

    /** How quantities round to the unit's decimals; half up without a unit. */
    public static RoundingMode getPrecisionType(DynamicObject unit) {
        String rounding = unit == null ? null : unit.getString("rounding");
        return "2".equals(rounding) ? RoundingMode.UP : "3".equals(rounding) ? RoundingMode.DOWN : RoundingMode.HALF_UP;
    }
}
