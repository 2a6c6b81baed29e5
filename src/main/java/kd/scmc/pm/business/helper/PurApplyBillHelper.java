package kd.scmc.pm.business.helper;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Values of new purchase apply bills (pm_purapplybill) that a push does not map.
 */
public class PurApplyBillHelper {

	/** Sets the defaults in place: today as the business date when none is set, each line's qty from its base quantity. */
	public static List<DynamicObject> batchSetPurApplyDefValue(List<DynamicObject> bills) {
		for (DynamicObject bill : bills) {
			if (bill.getDate("biztime") == null) {
				bill.set("biztime", new Date());
			}
			for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
				ReqApplyBillHelper.setQtyByBaseQty(row, row.getLong("material.masterid"));
			}
		}
		return bills;
	}
}
