package kd.scmc.pm.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/** Quantities of the quota split (pm purchase quota) in their units. */
public class QuotaCalculImpHelper {
    /**
     * The quantity of a material (bd_materialpurchaseinfo, or its master) in the auxiliary unit, converted from
     * the unit it was given in; zero when a unit is missing or no rate joins them (see BillQtyAndUnitHelper).
     */
    public static BigDecimal changeAuxQty(DynamicObject material, DynamicObject auxUnit, DynamicObject srcUnit, BigDecimal qty) {
        if (material == null) {
            return BigDecimal.ZERO;
        }
        DynamicObject master = material.getDynamicObject("masterid");
        Object masterId = (master == null ? material : master).getPkValue();
        return BillQtyAndUnitHelper.getDesQtyConv((Long) masterId, srcUnit, qty, auxUnit);
    }
}
