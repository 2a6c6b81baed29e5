package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Quantities between units. Conversion rates are stored as bd_unitconv rows: material (the material master; empty:
 * every material), fromunit, tounit and rate (1 fromunit = rate tounit). A rate of the material comes before a
 * rate for every material; a rate stored the other way round is inverted.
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
}
