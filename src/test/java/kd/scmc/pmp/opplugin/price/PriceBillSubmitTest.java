/*
 * Runs the submit operation through Ops on purchase price bills and price adjustment bills. Each
 * bill is built unsaved in status A with its rows added in memory, and the test then reads back
 * what the store holds. A successful submit leaves status B. A refused one returns the listed
 * messages and leaves the stored status at A.
 */
package kd.scmc.pmp.opplugin.price;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;
import testkit.Data;
import testkit.Ops;

/** Submit of the purchase price bill and of the price adjustment bill, as their metadata binds them. */
class PriceBillSubmitTest {
    @BeforeEach
    void setUp() {
        Store.clear();
    }

    /**
     * All rowValues go to a single price row, and stair() always adds to row 0, so every stair
     * belongs to that first price row.
     */
    private static DynamicObject priceBill(boolean istax, Object... rowValues) {
        DynamicObject bill = Data.make("pmp_purprice", "billno", "PP1", "billstatus", "A", "istax", istax);
        Data.row(bill, "priceentryentity", rowValues);
        return bill;
    }

    private static void stair(DynamicObject bill, int start, int end, int price) {
        Data.row(bill.getDynamicObjectCollection("priceentryentity").get(0), "purstairprice", "stairqtystart",
                new BigDecimal(start), "stairqtyend", new BigDecimal(end), "stairprice", new BigDecimal(price));
    }

    /**
     * Reads the status from the store rather than from the in-memory bill, so it shows what submit
     * persisted.
     */
    private static String storedStatus(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pmp_purprice").getString("billstatus");
    }

    @Test
    void submitSortsTheStairRowsAndOpensTheLastOne() {
        // A tax-inclusive bill with priceandtax filled, marked as priced in stairs.
        DynamicObject bill = priceBill(true, "priceandtax", BigDecimal.TEN, "isstairprice", true);
        // The stairs are added out of order (10–20 before 0–10), so the stored order shows the
        // sort that submit does.
        stair(bill, 10, 20, 4);
        stair(bill, 0, 10, 5);
        OperationResult result = Ops.run("submit", "pmp_purprice", bill);
        assertTrue(result.isSuccess(), Ops.messages(result).toString());
        assertEquals(List.of(bill.getPkValue()), result.getSuccessPkIds());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pmp_purprice");
        assertEquals("B", stored.getString("billstatus"));
        DynamicObjectCollection stairs = stored.getDynamicObjectCollection("priceentryentity").get(0)
                .getDynamicObjectCollection("purstairprice");
        assertEquals(0, stairs.get(0).getBigDecimal("stairqtystart").intValue());
        assertEquals(10, stairs.get(0).getBigDecimal("stairqtyend").intValue());
        assertEquals(10, stairs.get(1).getBigDecimal("stairqtystart").intValue());
        // The last stair's end of 20 is expected to be replaced by 9999999999999; compareTo is
        // used because the stored value's scale may differ.
        assertEquals(0, new BigDecimal("9999999999999").compareTo(stairs.get(1).getBigDecimal("stairqtyend")));
    }

    @Test
    void aBadPriceRowKeepsTheBillFromBeingSubmitted() {
        // istax is true but only price is set, so the tax-inclusive price is missing and row 1 is
        // named.
        DynamicObject noPrice = priceBill(true, "price", BigDecimal.TEN);
        OperationResult result = Ops.run("submit", "pmp_purprice", noPrice);
        assertFalse(result.isSuccess());
        assertEquals(List.of("请填写“价格明细单据体”第1行：“含税单价”。"), Ops.messages(result));
        assertEquals("A", storedStatus(noPrice));

        DynamicObject gap = priceBill(true, "priceandtax", BigDecimal.TEN, "isstairprice", true);
        stair(gap, 0, 10, 5);
        // The stairs leave a gap between 10 and 12, so the stair check refuses the first price
        // row.
        stair(gap, 12, 20, 4);
        assertEquals(List.of("第1行价格明细的阶梯价格子分录维护有误，请检查。"), Ops.messagesOf("submit", "pmp_purprice", gap));
        assertEquals("A", storedStatus(gap));
    }

    @Test
    void adjustmentRowsNeedAPriceAndOrderedLimits() {
        // istax is false, so adjprice is the price expected, and the first fill gives only a
        // floor.
        DynamicObject bill = Data.make("pmp_purpriceadjust", "billno", "PA1", "billstatus", "A", "istax", false);
        DynamicObject row = Data.row(bill, "priceentryentity", "adjpricefloor", BigDecimal.ONE);
        assertEquals(List.of("请填写“调整明细单据体”第1行：“单价”。"), Ops.messagesOf("submit", "pmp_purpriceadjust", bill));

        // A floor of 10 above a ceiling of 8 breaks the order between the limits, so the only
        // message is the one about limits.
        Data.fill(row, "adjprice", new BigDecimal(5), "adjpricefloor", BigDecimal.TEN, "adjpriceceiling", new BigDecimal(8));
        assertEquals(List.of("调整明细第1行最高限价必须大于等于最低限价。"), Ops.messagesOf("submit", "pmp_purpriceadjust", bill));

        // Lowering the floor to 1, below the ceiling of 8, lets the submit pass.
        Data.fill(row, "adjpricefloor", BigDecimal.ONE);
        assertTrue(Ops.run("submit", "pmp_purpriceadjust", bill).isSuccess());
        assertEquals("B", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pmp_purpriceadjust").getString("billstatus"));
    }
}
