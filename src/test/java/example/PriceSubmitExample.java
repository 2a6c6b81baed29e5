/*
 * Builds two purchase price bills in the stub store with testkit.Data and saves them. It then runs
 * the submit operation on both keys in one call and prints the result and each error or validation
 * message. Finally it reloads each bill to print its status, and prints the stored stair rows of
 * the first bill's first price line.
 */
package example;

import java.math.BigDecimal;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import testkit.Data;

/** The README's example: stores two purchase price bills, submits them and prints the result. */
public class PriceSubmitExample {
    public static void main(String[] args) {
        DynamicObject good = Data.make("pmp_purprice", "billno", "PP-001", "billstatus", "A", "istax", true);
        DynamicObject row = Data.row(good, "priceentryentity", "priceandtax", new BigDecimal("12.50"), "isstairprice", true);
        // The 100..500 stair is added before the 0..100 one, so the loop at the end shows the
        // order in which the stored rows come back.
        Data.row(row, "purstairprice", "stairqtystart", new BigDecimal(100), "stairqtyend", new BigDecimal(500), "stairprice", new BigDecimal("12.00"));
        Data.row(row, "purstairprice", "stairqtystart", BigDecimal.ZERO, "stairqtyend", new BigDecimal(100), "stairprice", new BigDecimal("12.50"));
        DynamicObject bad = Data.make("pmp_purprice", "billno", "PP-002", "billstatus", "A", "istax", true);
        // Unlike the first bill, this line sets only price, not priceandtax, and has no stair
        // rows, while the bill still has istax set.
        Data.row(bad, "priceentryentity", "price", BigDecimal.TEN);
        Data.save(good);
        Data.save(bad);

        // One call covers both bills, so a single result carries the bill count and the messages
        // for both of them.
        OperationResult result = OperationServiceHelper.executeOperate("submit", "pmp_purprice",
                new Object[] {good.getPkValue(), bad.getPkValue()}, OperateOption.create());
        System.out.println("success: " + result.isSuccess() + ", bills: " + result.getBillCount() + ", submitted: "
                + result.getBillNos().values());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            System.out.println("message for " + info.getPkValue() + ": " + info.getMessage());
        }
        for (Object pk : new Object[] {good.getPkValue(), bad.getPkValue()}) {
            // Reading each bill back shows the status the operation left in the store, not the
            // value set on the objects built above.
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, "pmp_purprice");
            System.out.println(stored.getString("billno") + " is now in status " + stored.getString("billstatus"));
        }
        for (DynamicObject stair : BusinessDataServiceHelper.loadSingle(good.getPkValue(), "pmp_purprice")
                .getDynamicObjectCollection("priceentryentity").get(0).getDynamicObjectCollection("purstairprice")) {
            System.out.println("  stair " + stair.getBigDecimal("stairqtystart") + " .. " + stair.getBigDecimal("stairqtyend")
                    + " at " + stair.getBigDecimal("stairprice"));
        }
    }
}
