package kd.scmc.pm.business.helper;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Values of new requirement apply bills (pm_requirapplybill) that a push does not map.
 */
public class ReqApplyBillHelper {

	/** Bills of a summary: the defaults, and each line's qty from the base quantity that the summary wrote. */
	public static void calSumReqApplyLogical(List<DynamicObject> bills) {
		calDefaultReqApplyLogical(bills);
		for (DynamicObject bill : bills) {
			for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
				setQtyByBaseQty(row, row.getLong("materialmasterid"));
			}
		}
	}

	/** New bills: today as the business date when none is set; the bill and its lines open. */
	public static void calDefaultReqApplyLogical(List<DynamicObject> bills) {
		for (DynamicObject bill : bills) {
			if (bill.getDate("biztime") == null) {
				bill.set("biztime", new Date());
			}
			bill.set("closestatus", "A");
			for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
				row.set("rowclosestatus", "A");
				row.set("rowterminatestatus", "A");
			}
		}
	}

	/** A line's qty in its unit: its base quantity converted from the base unit. */
	static void setQtyByBaseQty(DynamicObject row, Long materialMasterId) {
		row.set("qty", BillQtyAndUnitHelper.getDesQtyConv(materialMasterId, row.getDynamicObject("baseunit"),
				row.getBigDecimal("baseqty"), row.getDynamicObject("unit")));
	}
}
