package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.utils.DateUtil;
import kd.scmc.pmp.business.helper.CurrencyHelper;

/**
 * Helper of purchase orders (pm_purorderbill).
 */
public class PurOrderBillHelper {

	/**
	 * Fills the defaults of new purchase orders, leaving every value already set: status saved (A), business
	 * date today, and from the accounting info of the order's org the currency, the settlement currency (the
	 * same) and the exchange rate from settlement to local currency at the business date.
	 *
	 * @param bills new pm_purorderbill objects
	 * @return the same objects
	 */
	public static List<DynamicObject> batchSetPurOrderDefValue(List<DynamicObject> bills) {
		Date today = DateUtil.getStartOfDay(new Date());
		for (DynamicObject bill : bills) {
			if (bill.getString("billstatus") == null) {
				bill.set("billstatus", "A");
			}
			if (bill.get("biztime") == null) {
				bill.set("biztime", today);
			}
			DynamicObject org = bill.getDynamicObject("org");
			Map<String, Long> info = org == null ? null : CurrencyHelper.getCurrencyAndExRateTable((Long) org.getPkValue());
			if (info == null || info.get("baseCurrencyID") == null) {
				continue;
			}
			if (bill.get("currency") == null) {
				bill.set("currency", info.get("baseCurrencyID"));
			}
			if (bill.get("settlecurrency") == null) {
				bill.set("settlecurrency", bill.getDynamicObject("currency").getPkValue());
			}
			if (bill.getBigDecimal("exchangerate").signum() == 0) {
				BigDecimal rate = CurrencyHelper.getExChangeRate((Long) bill.getDynamicObject("settlecurrency").getPkValue(),
						(Long) bill.getDynamicObject("currency").getPkValue(), info.get("exchangeRateTableID"), bill.getDate("biztime"));
				bill.set("exchangerate", rate);
			}
		}
		return bills;
	}

	/**
	 * The purchase order's payment-plan fields under the names the amount-plan check reads: the plan entry and its
	 * amount, and the order lines and their amount with tax.
	 */
	public static Map<String, String> getPlanCommonFieldMapping() {
		return Map.of("planentry", "purbillentry_pay", "planamount", "payamount", "billentry", "billentry",
				"billamount", "amountandtax");
	}
}
