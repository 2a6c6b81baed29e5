package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Source lists (pm_sourcelist). */
public class SourceListHelper {
    /**
     * Completes source lists made outside the edit form (import, API) as the form completes a row when its
     * material is chosen: each material row ("A") without units takes the base unit of the material's master and
     * the purchase unit of the material, and its max and min order quantities get their base quantities.
     */
    public static void completeBillInfo(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject material = row.getDynamicObject("material");
                DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
                if (!"A".equals(row.getString("type")) || master == null) {
                    continue;
                }
                if (row.getDynamicObject("baseunit") == null) {
                    row.set("baseunit", master.getDynamicObject("baseunit"));
                }
                if (row.getDynamicObject("purchaseunit") == null) {
                    row.set("purchaseunit", material.getDynamicObject("purchaseunit"));
                }
                for (String qty : new String[] {"maxbillqty", "minbillqty"}) {
                    BigDecimal base = BillQtyAndUnitHelper.getDesQtyConv((Long) master.getPkValue(),
                            row.getDynamicObject("purchaseunit"), row.getBigDecimal(qty), row.getDynamicObject("baseunit"));
                    row.set(qty.replace("bill", "billbase"), base);
                }
            }
        }
    }
}
