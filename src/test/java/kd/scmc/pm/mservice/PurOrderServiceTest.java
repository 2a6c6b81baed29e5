/*
 * Tests the purchase-order service calls reached through Ops.service, each against a store cleared
 * and refilled before every test. setUp saves order PO-1 with two entries and three payment-plan
 * rows. The tests then either read the returned objects or read the store back to see what the
 * service wrote. They cover default values for new bills, promise dates per entry, binding and
 * deleting supplier attachments by uid, receipt quantity caps per entry, and over-payment data per
 * bill.
 */
package kd.scmc.pm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;
import testkit.Data;
import testkit.Ops;

class PurOrderServiceTest {
    private DynamicObject order;
    private DynamicObject line1;
    private DynamicObject line2;
    private DynamicObject material;
    private DynamicObject unit;

    @BeforeEach
    void setUp() {
        Store.clear();
        material = Data.save("bd_material", "number", "M1");
        unit = Data.save("bd_measureunits", "number", "PCS");
        DynamicObject purInfo = Data.save("bd_materialpurchaseinfo", "masterid", material);
        // isallowoverpay, supplier and settlecurrency are set here so the over-pay query can be
        // checked against the same values.
        order = Data.make("pm_purorderbill", "billno", "PO-1", "isallowoverpay", true, "supplier", Data.save("bd_supplier"),
                "settlecurrency", Data.save("bd_currency"));
        // line1 carries a receipt upper limit of 12, above its baseqty of 10, while line2 has
        // none, so queryPOQty's fallback can be observed.
        line1 = Data.row(order, "billentry", "material", purInfo, "baseunit", unit, "baseqty", new BigDecimal("10"),
                "receivebaseqtyup", new BigDecimal("12"), "amount", new BigDecimal("100"), "amountandtax", new BigDecimal("113"));
        line2 = Data.row(order, "billentry", "material", purInfo, "baseunit", unit, "baseqty", new BigDecimal("5"),
                "amount", new BigDecimal("50"));
        // Two prepay rows (100 + 30) and one non-prepay row (50) make 130 the expected prepaid
        // sum.
        Data.row(order, "purbillentry_pay", "payamount", new BigDecimal("100"), "isprepay", true);
        Data.row(order, "purbillentry_pay", "payamount", new BigDecimal("30"), "isprepay", true);
        Data.row(order, "purbillentry_pay", "payamount", new BigDecimal("50"), "isprepay", false);
        Data.save("pm_purorderbill", "billno", "PO-0");
        Data.save(order);
    }

    private static Object call(String method, Object... args) {
        return Ops.service("PurOrderService", method, args);
    }

    @Test
    void newOrdersGetStatusDateCurrenciesAndRate() {
        DynamicObject cny = Data.save("bd_currency", "number", "CNY");
        DynamicObject usd = Data.save("bd_currency", "number", "USD");
        // The company ties the org to CNY as its base currency and to the rate table that holds
        // the USD-to-CNY rate.
        DynamicObject table = Data.save("bd_exratetable");
        DynamicObject company = Data.save("bos_org", "basecurrency", cny, "exratetable", table);
        DynamicObject org = Data.save("bos_org", "company", company);
        Data.save("bd_exrate", "exratetable", table, "orgcur", usd, "cur", cny, "effectdate", Data.day("2024-01-01"),
                "excval", new BigDecimal("7.1"));
        // plain has only an org, so every default is taken from its company.
        DynamicObject plain = Data.make("pm_purorderbill", "org", org);
        DynamicObject foreign = Data.make("pm_purorderbill", "org", org, "settlecurrency", usd, "billstatus", "B",
                "biztime", Data.day("2024-03-01"));
        @SuppressWarnings("unchecked")
        List<DynamicObject> bills = (List<DynamicObject>) call("batchSetPODefValue", List.of(plain, foreign));
        assertEquals("A", bills.get(0).getString("billstatus"));
        // The default business date is today with the time of day cut off.
        assertEquals(DateUtils.truncate(new Date(), Calendar.DATE), bills.get(0).getDate("biztime"));
        assertEquals(Data.id(cny), bills.get(0).getLong("currency"));
        assertEquals(Data.id(cny), bills.get(0).getLong("settlecurrency"));
        // Settling in the base currency gives a rate of exactly one.
        assertEquals(0, BigDecimal.ONE.compareTo(bills.get(0).getBigDecimal("exchangerate")));
        assertEquals("B", bills.get(1).getString("billstatus"));
        assertEquals(Data.id(usd), bills.get(1).getLong("settlecurrency"));
        // The 7.1 rate is effective from January 1, before the March 1 business date; assertEquals
        // on BigDecimal also requires the scale to stay at one digit.
        assertEquals(new BigDecimal("7.1"), bills.get(1).getBigDecimal("exchangerate"));
    }

    /**
     * Builds the nested batchBills request: one bill with one entry and that entry's promise date
     * as text.
     */
    private Map<String, Object> promise(Object orderId, Object entryId, String date) {
        return Map.of("batchBills", List.of(Map.of("orderBillId", orderId,
                "billEntry", List.of(Map.of("entryId", entryId, "promiseDate", date)))));
    }

    private Date storedPromiseDate(DynamicObject line) {
        // Reads the saved bill back from the store, so the check sees what the service persisted
        // and not the in-memory order.
        for (DynamicObject row : Store.get("pm_purorderbill", Data.id(order)).getDynamicObjectCollection("billentry")) {
            if (row.getPkValue().equals(line.getPkValue())) {
                return row.getDate("promisedate");
            }
        }
        // Reaching here means the entry id itself is absent from the stored bill, not just its
        // date.
        throw new AssertionError("no entry " + line.getPkValue());
    }

    @Test
    void promiseDateIsStoredOnTheNamedEntryOnly() {
        // Only line1 is named, so line2 must keep its null promise date.
        JSONObject ok = JSON.parseObject((String) call("changeOrderBillPromiseDate", promise(Data.id(order), Data.id(line1), "2024-05-01")));
        assertTrue(ok.getBooleanValue("success"));
        assertEquals(Data.day("2024-05-01"), storedPromiseDate(line1));
        assertNull(storedPromiseDate(line2));

        // A slash-separated date fails, its message names the required yyyy-MM-dd pattern, and
        // nothing is written.
        JSONObject bad = JSON.parseObject((String) call("changeOrderBillPromiseDate", promise(Data.id(order), Data.id(line2), "2024/05/01")));
        assertFalse(bad.getBooleanValue("success"));
        assertTrue(bad.getString("message").contains("yyyy-MM-dd"));
        assertNull(storedPromiseDate(line2));
        // 1L is an order id the test expects to match no stored bill, and that is reported as a
        // failure.
        JSONObject none = JSON.parseObject((String) call("changeOrderBillPromiseDate", promise(1L, Data.id(line2), "2024-05-01")));
        assertFalse(none.getBooleanValue("success"));
    }

    private JSONObject attach(String type, String... uids) {
        StringBuilder files = new StringBuilder();
        for (String uid : uids) {
            // Appends one JSON file object per uid, comma-separated after the first, with name and
            // url derived from the uid and a fixed size of 12.
            files.append(files.length() == 0 ? "" : ",").append("{\"uid\":\"").append(uid)
                    .append("\",\"name\":\"").append(uid).append(".pdf\",\"size\":12,\"url\":\"http://files/").append(uid).append("\"}");
        }
        String json = "{\"orderBillId\":" + Data.id(order) + ",\"type\":\"" + type + "\",\"attachmentList\":[" + files + "]}";
        return JSON.parseObject((String) call("changeOrderBillAttachment", json));
    }

    private String storedUids() {
        StringBuilder uids = new StringBuilder();
        // Lists the order's attachments sorted by uid, and each one must sit in the supplier
        // attachment panel.
        for (DynamicObject f : QueryServiceHelper.query("bos_attachment", "uid,attachmentpanel",
                new QFilter("interid", "=", Data.id(order)).and(new QFilter("billtype", "=", "pm_purorderbill")).toArray(), "uid")) {
            assertEquals("supplierattachmentpanel", f.getString("attachmentpanel"));
            uids.append(f.getString("uid")).append(' ');
        }
        return uids.toString().trim();
    }

    @Test
    void supplierAttachmentsAreBoundAndDeletedByUid() {
        // Type A binds new files to the order.
        assertTrue(attach("A", "u1", "u2").getBooleanValue("success"));
        assertEquals("u1 u2", storedUids());
        // Type B deletes by uid, leaving only u2.
        assertTrue(attach("B", "u1").getBooleanValue("success"));
        assertEquals("u2", storedUids());

        JSONObject wrongType = attach("C", "u3");
        assertFalse(wrongType.getBooleanValue("success"));
        // Any other type is refused, and the message is matched on the spelling it uses.
        assertTrue(wrongType.getString("message").contains("tpye"));
        // The second file of the same uid fails, and the first one is rolled back with it.
        assertFalse(attach("A", "u3", "u3").getBooleanValue("success"));
        assertEquals("u2", storedUids());
    }

    @Test
    void receiptCapFallsBackToBaseQtyWhenZero() {
        @SuppressWarnings("unchecked")
        Map<Long, Map<String, Object>> qty = (Map<Long, Map<String, Object>>) call("queryPOQty", List.of(Data.id(line1), Data.id(line2)));
        assertEquals(Data.id(material), qty.get(Data.id(line1)).get("materialmasterid"));
        assertEquals(Data.id(unit), qty.get(Data.id(line1)).get("baseunitid"));
        assertEquals(0, new BigDecimal("12").compareTo((BigDecimal) qty.get(Data.id(line1)).get("receivebaseqtyup")));
        // line2 never set receivebaseqtyup, so its baseqty of 5 stands in.
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) qty.get(Data.id(line2)).get("receivebaseqtyup")));
        // An empty id list gives an empty map rather than failing.
        assertTrue(((Map<?, ?>) call("queryPOQty", List.of())).isEmpty());
    }

    @Test
    void overPayInfoSumsPrepaidPlanRowsAndListsTheAskedEntries() {
        DynamicObject other = Data.make("pm_purorderbill", "billno", "PO-2");
        DynamicObject line3 = Data.row(other, "billentry", "amount", new BigDecimal("7"));
        Data.row(other, "billentry", "amount", new BigDecimal("8"));
        Data.save(other);
        // An empty set asks for all entries of a bill and a non-empty set only for those ids; id 0
        // matches no bill and is left out, so two infos come back.
        Map<Long, Set<Long>> ask = new HashMap<>();
        ask.put(Data.id(order), Set.of());
        ask.put(Data.id(other), Set.of(Data.id(line3)));
        ask.put(0L, Set.of());
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> infos = (List<Map<String, Object>>) call("queryOverPayParamAndAmount", ask);
        assertEquals(2, infos.size());
        Map<String, Object> first = infos.stream().filter(i -> i.get("billid").equals(Data.id(order))).findFirst().get();
        assertEquals("PO-1", first.get("billno"));
        assertEquals(true, first.get("isallowoverpay"));
        assertEquals(order.getLong("supplier"), first.get("supplier"));
        assertEquals(order.getLong("settlecurrency"), first.get("settlecurrency"));
        // 130 = 100 + 30 from the prepay rows; the 50 non-prepay row is excluded.
        assertEquals(0, new BigDecimal("130").compareTo((BigDecimal) first.get("sumprepayamount")));
        List<?> entries = (List<?>) first.get("entryinfo");
        assertEquals(2, entries.size());
        Map<?, ?> e1 = (Map<?, ?>) entries.stream().filter(e -> ((Map<?, ?>) e).get("entryid").equals(Data.id(line1))).findFirst().get();
        assertEquals(0, new BigDecimal("113").compareTo((BigDecimal) e1.get("amountandtax")));
        // seq is the 1-based position of the entry within its bill.
        assertEquals(1, e1.get("seq"));
        Map<String, Object> second = infos.stream().filter(i -> i.get("billid").equals(Data.id(other))).findFirst().get();
        // PO-2 never set isallowoverpay and has no payment plan, so it reports false and zero.
        assertEquals(false, second.get("isallowoverpay"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) second.get("sumprepayamount")));
        assertEquals(1, ((List<?>) second.get("entryinfo")).size());
    }
}
