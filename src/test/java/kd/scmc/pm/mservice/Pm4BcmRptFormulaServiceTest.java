/*
 * Tests the purchase-order report formulas that dispatchCal and getFormulaDef expose, against a
 * store cleared and refilled before each test. setUp saves four orders with identical lines. calc
 * wraps positional parameter arrays in the commParam/param JSON that dispatchCal reads. Each named
 * entry in one request comes back as its own result object under the same key.
 */
package kd.scmc.pm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import testkit.Data;
import testkit.Ops;

class Pm4BcmRptFormulaServiceTest {
    private DynamicObject cny;
    private DynamicObject usd;

    @BeforeEach
    void setUp() {
        Store.clear();
        cny = Data.save("bd_currency");
        usd = Data.save("bd_currency");
        DynamicObject m1 = Data.save("bd_materialpurchaseinfo", "masterid", Data.save("bd_material", "number", "M1"));
        DynamicObject m2 = Data.save("bd_materialpurchaseinfo", "masterid", Data.save("bd_material", "number", "M2"));
        // Three audited (C) orders straddle the end of January, while the B order falls inside
        // January, so only the status filter can exclude it.
        order("C", "2024-01-10", m1, m2);
        order("C", "2024-01-31", m1, m2);
        order("C", "2024-02-01", m1, m2);
        order("B", "2024-01-15", m1, m2);
    }

    /** An order in CNY settled in USD, one line of each material (M1: qty 2, base 20, amounts 100/700; M2: 1, 10, 50/350). */
    private void order(String status, String date, DynamicObject m1, DynamicObject m2) {
        DynamicObject bill = Data.make("pm_purorderbill", "billstatus", status, "biztime",
                Data.day(date), "currency", cny, "settlecurrency", usd);
        Data.row(bill, "billentry", "material", m1, "qty", new BigDecimal("2"), "baseqty", new BigDecimal("20"),
                "amountandtax", new BigDecimal("100"), "curamountandtax", new BigDecimal("700"));
        Data.row(bill, "billentry", "material", m2, "qty", new BigDecimal("1"), "baseqty", new BigDecimal("10"),
                "amountandtax", new BigDecimal("50"), "curamountandtax", new BigDecimal("350"));
        Data.save(bill);
    }

    private static String call(String method, Object... args) {
        return Ops.service("Pm4BcmRptFormulaService", method, args);
    }

    /**
     * The five names fix the meaning of each array position: selecttype, begindate, enddate,
     * currency id, then comma-separated material numbers.
     */
    private JSONObject calc(String formula, String params) {
        String json = "{\"commParam\":{\"formulaParamNames\":[\"selecttype\",\"begindate\",\"enddate\",\"currency\","
                + "\"material.number\"]},\"param\":{" + params + "}}";
        return JSON.parseObject(call("dispatchCal", formula, json));
    }

    private static BigDecimal v(JSONObject result, String param) {
        // Type 1 marks a numeric result; an entry that matched nothing may instead come back as an
        // empty object, as otherCurrency shows.
        assertEquals(1, result.getJSONObject(param).getIntValue("type"));
        return result.getJSONObject(param).getBigDecimal("v");
    }

    @Test
    void sumsOverAuditedOrdersInTheRangeCurrencyAndMaterials() {
        String january = "\"2024-01-01\",\"2024-01-31\"";
        JSONObject amount = calc("PurOrderAmount", "\"local\":[\"A\"," + january + ",\"" + Data.id(cny) + "\",\"M1\"],"
                + "\"settled\":[\"B\"," + january + ",\"" + Data.id(usd) + "\",\"M1, M2\"],"
                + "\"otherCurrency\":[\"A\"," + january + ",\"" + Data.id(usd) + "\",\"M1\"],"
                + "\"noField\":[\"X\"," + january + ",\"\",\"\"]");
        // 1400 is M1's curamountandtax of 700 on the January 10 and January 31 orders: the end
        // date is inclusive, and the February order and the B order drop out.
        assertEquals(0, new BigDecimal("1400").compareTo(v(amount, "local")));
        // 200 is M1's amountandtax of 100 on the same two orders; with the space before M2 in the
        // list, M2's 50 per order is not part of the expected sum.
        assertEquals(0, new BigDecimal("200").compareTo(v(amount, "settled")));
        assertTrue(amount.getJSONObject("otherCurrency").isEmpty());
        // An unknown selecttype with empty currency and material still yields a numeric zero
        // rather than an empty object.
        assertEquals(0, BigDecimal.ZERO.compareTo(v(amount, "noField")));

        JSONObject qty = calc("PurOrderQty", "\"base\":[\"A\"," + january + ",\"\",\"M1,M2\"],\"order\":[\"B\",\"2024-01-01\",\"\",\"\",\"M2\"]");
        // Type A sums baseqty: (20 + 10) x 2 January orders = 60, and an empty currency applies no
        // currency filter.
        assertEquals(0, new BigDecimal("60").compareTo(v(qty, "base")));
        // Type B sums qty; with an empty end date, all three audited orders from January 1 on
        // count, so M2's qty of 1 x 3 = 3.
        assertEquals(0, new BigDecimal("3").compareTo(v(qty, "order")));
        // Without a param object, the service answers an empty string instead of JSON.
        assertEquals("", call("dispatchCal", "PurOrderQty", "{\"commParam\":{\"formulaParamNames\":[\"selecttype\"]}}"));
    }

    @Test
    void formulaDefinitionsComeBackAsText() {
        JSONObject defs = JSON.parseObject(call("getFormulaDef"));
        String formulas = defs.getString("formula_def_list");
        // formula_def_list is itself JSON text, so the formula names are matched as quoted
        // substrings.
        assertTrue(formulas.contains("\"PurOrderQty\"") && formulas.contains("\"PurOrderAmount\""));
        assertEquals("pm_purorder", JSON.parseArray(defs.getString("formula_catalog_list")).getJSONObject(0).getString("number"));
    }
}
