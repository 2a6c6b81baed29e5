/*
 * Checks PurStairPriceHelper.getCheckStairPrice on stair rows built under one unsaved price row.
 * Judging by the asserts, it returns 0 for valid rows and sorts them by start quantity within the
 * given collection. It returns a row number for a bad row, and -1 for the single-row case.
 */
package kd.scmc.pmp.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Store;
import testkit.Data;

class PurStairPriceHelperTest {
    @BeforeEach
    void setUp() {
        Store.clear();
    }

    /** The stair rows of a new price row, made of (start, end, price; 0: none) triples. */
    private static DynamicObjectCollection stairs(int[]... rows) {
        // The price row belongs to a new bill that is never saved, so the stair collection exists
        // only in memory.
        DynamicObject priceRow = Data.row(Data.make("pmp_purprice"), "priceentryentity");
        for (int[] r : rows) {
            // A third value of 0 leaves stairprice null, which is how the tests build a row
            // without a price.
            Data.row(priceRow, "purstairprice", "stairqtystart", new BigDecimal(r[0]), "stairqtyend", new BigDecimal(r[1]),
                    "stairprice", r[2] == 0 ? null : new BigDecimal(r[2]));
        }
        return priceRow.getDynamicObjectCollection("purstairprice");
    }

    @Test
    void rowsOutOfOrderPassAndComeBackOrderedByStart() {
        // The rows are given with start 10 first; after the call, the same collection must hold
        // start 0 (price 5) first, so the sort is done in place.
        DynamicObjectCollection rows = stairs(new int[] {10, 0, 4}, new int[] {0, 10, 5});
        assertEquals(0, PurStairPriceHelper.getCheckStairPrice(BigDecimal.ZERO, BigDecimal.ZERO, rows));
        assertEquals(0, rows.get(0).getBigDecimal("stairqtystart").intValue());
        assertEquals(5, rows.get(0).getBigDecimal("stairprice").intValue());
        assertEquals(10, rows.get(1).getBigDecimal("stairqtystart").intValue());
        assertEquals(4, rows.get(1).getBigDecimal("stairprice").intValue());
    }

    @Test
    void badRowsGiveTheirNumber() {
        // Row 2 has no price, so the result is 2. A lone row gives -1. Rows starting at 12 and 0
        // are sorted to 0–10 then 12–50, leaving a gap from 10 to 12, which is reported as row 2.
        assertEquals(2, PurStairPriceHelper.getCheckStairPrice(null, null, stairs(new int[] {0, 10, 5}, new int[] {10, 20, 0})));
        assertEquals(-1, PurStairPriceHelper.getCheckStairPrice(null, null, stairs(new int[] {0, 10, 5})));
        assertEquals(2, PurStairPriceHelper.getCheckStairPrice(null, null, stairs(new int[] {12, 50, 4}, new int[] {0, 10, 5})));
    }
}
