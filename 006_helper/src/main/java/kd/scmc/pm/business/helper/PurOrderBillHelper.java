package kd.scmc.pm.business.helper;

import java.util.Map;

/** 采购订单工具类. */
public class PurOrderBillHelper {

    /**
     * The purchase order's payment-plan fields under the names the amount-plan check reads: the plan entry and its
     * amount, and the order lines and their amount with tax.
     */
    public static Map<String, String> getPlanCommonFieldMapping() {
        return Map.of("planentry", "purbillentry_pay", "planamount", "payamount", "billentry", "billentry",
                "billamount", "amountandtax");
    }
}
