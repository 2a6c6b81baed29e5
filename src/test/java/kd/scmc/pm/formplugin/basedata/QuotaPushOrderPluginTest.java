/*
 * Tests the pm_quotapushorder form, which splits a purchase apply line among the suppliers of a
 * purchase quota, and its generateorder action, which saves purchase orders. setUp builds org P1
 * and material M1 with base unit pcs, where one box is 12 pcs or 2 bags. It adds quota PQ1, giving
 * S1 60 percent at rank 1 and S2 40 percent at rank 2 from 2024-01-01, and an apply line of 100
 * box (1200 pcs, 200 bag). open passes that line's entry id, the org and quota pattern "A" as
 * custom parameters, and rows flattens the result grid into strings.
 */
package kd.scmc.pm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Forms;
import kd.bos.stub.Store;
import testkit.Data;

class QuotaPushOrderPluginTest {
    private DynamicObject org;
    private DynamicObject material;
    private DynamicObject box;
    private DynamicObject s1;
    private DynamicObject s2;
    /**
     * Kept as a field so a test can add rows to the quota and save it again.
     */
    private DynamicObject quota;
    private DynamicObject line;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = Data.save("bos_org", "number", "P1");
        DynamicObject pcs = Data.save("bd_measureunits", "number", "pcs");
        DynamicObject bag = Data.save("bd_measureunits", "number", "bag");
        box = Data.save("bd_measureunits", "number", "box");
        DynamicObject master = Data.save("bd_material", "number", "M1", "baseunit", pcs, "unitconvertdir", "A");
        // The apply line refers to this purchase info, while the quota rows refer to the master
        // itself.
        material = Data.save("bd_materialpurchaseinfo", "masterid", master);
        // These two rates give the worked numbers below: 60 box is 60 × 12 = 720 pcs and 60 × 2 =
        // 120 bag.
        Data.save("bd_unitconv", "material", master, "fromunit", box, "tounit", pcs, "rate", new BigDecimal("12"));
        Data.save("bd_unitconv", "material", master, "fromunit", box, "tounit", bag, "rate", new BigDecimal("2"));
        s1 = Data.save("bd_supplier", "number", "S1");
        s2 = Data.save("bd_supplier", "number", "S2");
        quota = Data.make("pm_purquota", "number", "PQ1", "org", org);
        Object from = Data.day("2024-01-01");
        Data.row(quota, "entryentity", "material", master, "supplier", s1, "quotarate", new BigDecimal("60"),
                "supplyrank", 1, "effectdate", from);
        Data.row(quota, "entryentity", "material", master, "supplier", s2, "quotarate", new BigDecimal("40"),
                "supplyrank", 2, "effectdate", from);
        Data.save(quota);
        DynamicObject apply = Data.make("pm_purapplybill", "billno", "PA1", "org", org);
        line = Data.row(apply, "billentry", "material", material, "unit", box, "qty", new BigDecimal("100"),
                "baseunit", pcs, "baseqty", new BigDecimal("1200"), "auxunit", bag, "auxqty", new BigDecimal("200"));
        Data.save(apply);
    }

    private FormView open() {
        return Forms.open("pm_quotapushorder", Map.of("entryid", List.of(line.getPkValue()), "org", org.getPkValue(),
                "quotaPattern", "A"));
    }

    private static List<String> rows(FormView form) {
        // Each string reads "supplier quota-qty unit base-qty base-unit aux-qty aux-unit
        // source-bill-no"; toPlainString keeps the numbers free of exponent notation.
        List<String> out = new ArrayList<>();
        for (DynamicObject r : form.getModel().getEntryEntity("resultentryentity")) {
            out.add(r.getDynamicObject("resultsupplier").getString("number") + " " + r.getBigDecimal("quotaqty").toPlainString()
                    + " " + r.getDynamicObject("resultunit").getString("number") + " " + r.getBigDecimal("baseqty").toPlainString()
                    + " " + r.getDynamicObject("baseunit").getString("number") + " " + r.getBigDecimal("auxqty").toPlainString()
                    + " " + r.getDynamicObject("auxunit").getString("number") + " " + r.getString("quotasrcbillno"));
        }
        return out;
    }

    @Test
    void anApplyLineIsSplitByQuotaRateAndQuantitiesFollowTheQuotaQuantity() {
        FormView form = open();
        // 100 box split 60/40 gives 60 and 40 box, each converted with the rates above: 40 box is
        // 480 pcs and 80 bag.
        assertEquals(List.of("S1 60 box 720 pcs 120 bag PQ1", "S2 40 box 480 pcs 80 bag PQ1"), rows(form));
        assertFalse(form.isVisible("purquotanum") || form.isVisible("purquotaname") || form.isVisible("quotacalrule"));
        // The second row also carries the source entry id, so each split row points back to the
        // same apply line.
        assertEquals(line.getPkValue(), form.getModel().getValue("srcbillentryid", 1));
        assertEquals("按照配额方案计算，1张（共1行）采购申请单被拆分为2行。", ((Label) form.getControl("labelap")).getText());

        // Changing row 0's quota quantity to 50 recomputes the others: 50 × 12 = 600 pcs and 50 ×
        // 2 = 100 bag.
        form.set("quotaqty", new BigDecimal("50"), 0);
        assertEquals("S1 50 box 600 pcs 100 bag PQ1", rows(form).get(0));

        // With no order date, generateorder returns false and shows a tip.
        assertFalse(form.invoke("generateorder"));
        assertEquals(List.of("订单日期是必填字段，请您选择。"), form.notices("tip"));
    }

    @Test
    void generateOrderSavesOneOrderPerSupplierAndReturnsThem() {
        FormView form = open();
        Date day = Data.day("2024-05-06");
        form.set("biztime", day);
        // Selecting both rows gives one saved order for each supplier.
        form.selectRows("resultentryentity", 0, 1);
        assertTrue(form.invoke("generateorder"));

        DynamicObject[] orders = BusinessDataServiceHelper.load("pm_purorderbill", "id", null);
        List<String> saved = new ArrayList<>();
        for (DynamicObject order : orders) {
            DynamicObject row = order.getDynamicObjectCollection("billentry").get(0);
            assertEquals(day, order.getDate("biztime"));
            assertEquals(org.getPkValue(), order.get("org_id"));
            assertEquals(material.getPkValue(), row.get("material_id"));
            assertEquals(line.getPkValue(), row.get("srcbillentryid"));
            saved.add(order.getDynamicObject("supplier").getString("number") + " " + row.getBigDecimal("qty").toPlainString()
                    + " " + row.getBigDecimal("baseqty").toPlainString() + " " + row.getBigDecimal("auxqty").toPlainString());
        }
        // Sorted so the check does not depend on the order in which load returns the bills.
        saved.sort(null);
        assertEquals(List.of("S1 60 720 120", "S2 40 480 80"), saved);
        // The form hands back the order date and the list of successful orders, then closes.
        Map<?, ?> back = (Map<?, ?>) form.getReturnData();
        assertEquals(day, back.get("biztime"));
        assertEquals(2, ((List<?>) back.get("successlist")).size());
        assertTrue(form.isClosed());
    }

    @Test
    void generateOrderRefusesAZeroQuotaQuantityOrNoSelection() {
        FormView form = open();
        form.set("biztime", new Date());
        form.invoke("generateorder");
        // With no row selected, the action stops at the selection check.
        assertEquals(List.of("请选择行"), form.notices("tip"));

        form.set("quotaqty", BigDecimal.ZERO, 1);
        form.selectRows("resultentryentity", 0, 1);
        form.invoke("generateorder");
        // The row number in the message counts from 1; the tip is the second notice because the
        // first one stays in the list.
        assertEquals("数字行[2]，请填写“配额数量”。", form.notices("tip").get(1));
        assertEquals(0, BusinessDataServiceHelper.load("pm_purorderbill", "id", null).length);
        assertFalse(form.isClosed());
    }

    @Test
    void onlyValidQuotasSplitAndEachSupplierKeepsItsSourceListLimits() {
        Object past = Data.day("2023-12-31");
        DynamicObject s3 = Data.save("bd_supplier", "number", "S3");
        // S3 gets 100 percent at rank 1 but expired on 2023-12-31, and the expected split leaves
        // it out.
        Data.row(quota, "entryentity", "material", material.get("masterid_id"), "supplier", s3, "quotarate",
                new BigDecimal("100"), "supplyrank", 1, "expirydate", past);
        Data.save(quota);
        // The limits are given in box, the unit of the apply line.
        DynamicObject list1 = Data.make("pm_sourcelist", "org", org, "supplier", s1);
        Data.row(list1, "entryentity", "type", "A", "material", material, "purchaseunit", box,
                "maxbillqty", new BigDecimal("50"), "packagebatchqty", new BigDecimal("20"));
        DynamicObject list2 = Data.make("pm_sourcelist", "org", org, "supplier", s2);
        Data.row(list2, "entryentity", "type", "A", "material", material, "purchaseunit", box, "minbillqty", new BigDecimal("45"));
        Data.save(list1);
        Data.save(list2);

        FormView form = open();
        // S1: its 60 rounds up to 3 packages of 20, is held to the 2 packages its max of 50 allows: 40.
        // S2: its 40 is below its min of 45: nothing at first, then the 60 left over.
        assertEquals(List.of("S1 40 box 480 pcs 80 bag PQ1", "S2 60 box 720 pcs 120 bag PQ1"), rows(form));
        // allotqty keeps S1's quota share of 60 from before the limits, and maxbillqty shows the
        // 50 from its source list.
        assertEquals(0, new BigDecimal("60").compareTo((BigDecimal) form.getModel().getValue("allotqty", 0)));
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) form.getModel().getValue("maxbillqty", 0)));
    }
}
