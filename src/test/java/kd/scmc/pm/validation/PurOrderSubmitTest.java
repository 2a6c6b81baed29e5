/*
 * Tests the submit of pm_purorderbill, and in one case the audit after it. It builds orders in
 * memory, runs the operation through Ops or OperationServiceHelper and compares the returned
 * message texts. Each case starts from the order() helper, with org O1, supplier S1 (",1," and
 * enablevmi) and one line priced 10. It then changes only the values the validator under test
 * reads, so an empty list means that change was accepted. When several checks fail on one submit,
 * all their messages arrive in one list, in the order asserted.
 */
package kd.scmc.pm.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;
import testkit.Data;
import testkit.Ops;

/** Submit of a purchase order: the six validators its metadata binds, each with its switches on. */
class PurOrderSubmitTest {
    private static final long FARM_BILL_TYPE = 1436815416587466752L;
    /**
     * One fixed instant is used for the order's biztime and for the validity dates of the source
     * list and price list rows, so those rows cover the order exactly.
     */
    private static final Date DAY = new Date(1_700_000_000_000L);
    private DynamicObject org;
    private DynamicObject supplier;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = Data.save("bos_org", "number", "O1");
        // S1's bizfunction ",1," carries the purchase function the supplier check asks for.
        supplier = supplier("S1", ",1,");
    }

    /**
     * Saves a supplier whose number and name are both the given string, with enablevmi on; kv is
     * applied afterwards and can override either.
     */
    private static DynamicObject supplier(String number, String functions, Object... kv) {
        DynamicObject s = Data.make("bd_supplier", "number", number, "name", number, "bizfunction", functions,
                "enablevmi", true);
        return Data.save(Data.fill(s, kv));
    }

    /** A clean order: org, a supplier with the purchase function, one priced line; then the given values. */
    private DynamicObject order(Object... kv) {
        DynamicObject bill = Data.make("pm_purorderbill", "billno", "PO1", "billstatus", "A", "org", org,
                "supplier", supplier, "biztime", DAY);
        // The nonzero price keeps the zero-price free-line check out of every case but the one
        // that tests it.
        Data.row(bill, "billentry", "price", BigDecimal.TEN);
        return Data.fill(bill, kv);
    }

    /**
     * Sets fields on the order's first line and returns that line.
     */
    private static DynamicObject line(DynamicObject bill, Object... kv) {
        return Data.fill(bill.getDynamicObjectCollection("billentry").get(0), kv);
    }

    /**
     * Runs submit through Ops and returns only the message texts.
     */
    private static List<String> submit(DynamicObject bill) {
        return Ops.messagesOf("submit", "pm_purorderbill", bill);
    }

    /**
     * Saves a master M1 named Apple in group G1 with the farm and VMI flags. It returns a new
     * purchase info record pointing at that master, which is what the order line holds; kv sets
     * purchase info fields such as isapprovedsupplier.
     */
    private static DynamicObject material(boolean farm, boolean vmi, Object... kv) {
        DynamicObject master = Data.save("bd_material", "number", "M1", "name", "Apple", "farmproducts", farm,
                "enablevmi", vmi, "group", Data.save("bd_materialgroup", "number", "G1"));
        return Data.save(Data.fill(Data.make("bd_materialpurchaseinfo", "masterid", master), kv));
    }

    private static DynamicObject bizType(String category) {
        return Data.save("bd_biztype", "number", "BT-" + category, "bizcategory", category);
    }

    @Test
    void farmAndVmiOrdersNeedMaterialsWithTheFlag() {
        DynamicObject farmType = Data.save("bos_billtype", "id", FARM_BILL_TYPE);
        // A farm bill type with a non-farm material fails, and a VMI business type with a non-VMI
        // material fails. With both flags on, both checks pass.
        DynamicObject bill = order("billtype", farmType);
        line(bill, "material", material(false, true));
        assertEquals(List.of("物料明细第1行，“单据类型”为“农产品采购订单”，物料编码“M1”的农产品不为是。"), submit(bill));

        bill = order("billtype", Data.save("bos_billtype"), "biztype", bizType("VMI"));
        line(bill, "material", material(true, false));
        assertEquals(List.of("物料明细第1行，“业务类型”领域为VMI，物料编码“M1”的可VMI不为是。"), submit(bill));

        bill = order("billtype", farmType, "biztype", bizType("VMI"));
        line(bill, "material", material(true, true));
        assertEquals(List.of(), submit(bill));
    }

    /** The audit of the stored order, as a user runs it after the submit. */
    private static List<String> audit(DynamicObject bill) {
        // Audits by primary key, so it works on the order as the earlier submit stored it, and it
        // reads the source list as currently stored.
        return Ops.messages(OperationServiceHelper.executeOperate("audit", "pm_purorderbill", new Object[] {bill.getPkValue()},
                OperateOption.create()));
    }

    @Test
    void controlledMaterialsNeedAnAuditedSourceListRowAtTheAudit() {
        // isapprovedsupplier on lets the submit pass, but makes the audit demand a matching source
        // list row.
        DynamicObject material = material(true, true, "isapprovedsupplier", true);
        DynamicObject bill = order("billtype", Data.save("bos_billtype"));
        line(bill, "material", material);
        assertEquals(List.of(), submit(bill));
        assertEquals(List.of("第1行物料明细不满足货源控制。"), audit(bill));

        // An audited, enabled list for the order's org and supplier, with a type A row for this
        // material dated DAY to DAY, covers the order dated DAY.
        DynamicObject list = Data.make("pm_sourcelist", "org", org, "supplier", supplier, "status", "C", "enable", "1");
        Data.row(list, "entryentity", "type", "A", "material", material, "effectdate", DAY, "expirydate", DAY);
        Data.save(list);
        assertEquals(List.of(), audit(bill));
        // The successful audit leaves the stored order with status C.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pm_purorderbill").getString("billstatus"));

        // An audited order is checked again when it is audited again.
        list.getDynamicObjectCollection("entryentity").get(0).set("expirydate", new Date(DAY.getTime() - 1));
        // An expiry one millisecond before DAY puts the material row out of range for the order
        // dated DAY.
        Data.save(list);
        assertEquals(List.of("第1行物料明细不满足货源控制。"), audit(bill));
        // A type B row for the material's group, read through masterid.group, covers the order
        // again without the material row.
        Data.row(list, "entryentity", "type", "B", "materialsort", material.get("masterid.group"), "effectdate", DAY,
                "expirydate", DAY);
        Data.save(list);
        assertEquals(List.of(), audit(bill));
    }

    @Test
    void payInfoChecksPlanPayConditionInvoiceTypeAndPayMode() {
        DynamicObject cloud = Data.save("bos_cloud", "id", "SCM");
        // The invoice type's mulbiz rows list the clouds it may be used in; listing SCM makes it
        // acceptable here.
        DynamicObject invoiceType = Data.make("bd_invoicebiztype", "number", "INV1");
        Data.row(invoiceType, "mulbiz", "fbasedataid", cloud);
        // The pay condition has orderbill true, and the CREDIT business type is paired with
        // paymode CREDIT. All three pass, so only the pay plan total can fail.
        DynamicObject bill = order("invoicebiztype", Data.save(invoiceType), "paycondition",
                Data.save("bd_paycondition", "number", "PC1", "orderbill", true), "biztype", bizType("CREDIT"),
                "paymode", "CREDIT");
        line(bill, "amountandtax", new BigDecimal(100));
        // One pay plan row of 60 against a line amountandtax of 100 fails; raising it to 100 makes
        // the totals equal.
        DynamicObject plan = Data.row(bill, "purbillentry_pay", "payamount", new BigDecimal(60));
        assertEquals(List.of("付款计划金额合计60不等于价税合计100。"), submit(bill));
        plan.set("payamount", new BigDecimal(100));
        assertEquals(List.of(), submit(bill));

        // Each of the three values is then broken in turn: the invoice type lists only another
        // cloud, PC2 has orderbill false, and CASH is used under the CREDIT business type. Their
        // messages come in that order.
        invoiceType.getDynamicObjectCollection("mulbiz").get(0).set("fbasedataid", Data.save("bos_cloud", "id", "OTHER"));
        Data.save(invoiceType);
        bill.set("paycondition", Data.save("bd_paycondition", "number", "PC2", "orderbill", false));
        bill.set("paymode", "CASH");
        assertEquals(List.of("发票类别“INV1”不是供应链云领域可用的发票类别。", "付款条件“PC2”不是采购订单可用的付款条件。",
                "业务类型为“BT-CREDIT”时，付款方式“CASH”不能为现购。"), submit(bill));
    }

    @Test
    void suppliersNeedTheirFunctionNoHoldAndTheirOwnContacts() {
        // A null supplier, one without function 1 (",2,"), and one with purchasehold each give
        // their own message.
        assertEquals(List.of("订货供应商不能为空。"), submit(order("supplier", null)));
        assertEquals(List.of("订货供应商没有“采购”职能，不允许引入。"), submit(order("supplier", supplier("S2", ",2,"))));
        assertEquals(List.of("订货供应商“S3”为“采购冻结”状态，不允许引入。"),
                submit(order("supplier", supplier("S3", ",1,", "purchasehold", true))));

        // A linkman of S1 is accepted, and one of another supplier S4 is refused by name.
        DynamicObject own = Data.save("bd_supplierlinkman", "supplier", supplier, "contactperson", "Wang");
        DynamicObject other = Data.save("bd_supplierlinkman", "supplier", supplier("S4", ",1,"), "contactperson", "Li");
        assertEquals(List.of("联系人“Li”不是订货供应商“S1”的有效联系人，不允许引入。"), submit(order("linkman", other)));
        assertEquals(List.of(), submit(order("linkman", own)));
    }

    @Test
    void priceListExpenseLineAndUpperAmount() {
        // The line type's service attribute points at the er_expenseitemedit entity object, which
        // makes the line an expense line that needs an expense item.
        DynamicObject expense = Data.save("bd_linetype", "serviceattribute", Data.save("bd_serviceattribute", "entity",
                Data.save("bos_entityobject", "number", "er_expenseitemedit")));
        // A price list for S1 and O1 with one price row valid on DAY matches the order.
        DynamicObject priceList = Data.make("pmp_pricelist", "supplierid", supplier, "org", org);
        Data.row(priceList, "priceentryentity", "priceeffectdate", DAY, "priceexpirydate", DAY);
        DynamicObject bill = order("billstatus", "B", "pricelist", Data.save(priceList));
        // amountup equal to amountandtax of 100, with control on, is allowed.
        line(bill, "linetype", expense, "expenseitem", Data.save("er_expenseitemedit"), "amountandtax",
                new BigDecimal(100), "amountup", new BigDecimal(100), "iscontrolamountup", true);
        assertEquals(List.of(), submit(bill));

        // Changing the price list's supplier and org, removing the expense item and lowering
        // amountup to 50 give four messages, in the asserted order.
        priceList.set("supplierid", supplier("S2", ",1,"));
        priceList.set("org", Data.save("bos_org", "number", "O2"));
        Data.save(priceList);
        line(bill, "expenseitem", null, "amountup", new BigDecimal(50));
        assertEquals(List.of("“价目表”供应商与“订货供应商”不一致。", "“价目表”采购组织与单据的“采购组织”不一致。",
                "物料明细第1行，行类型为费用项目，费用项目不能为空。", "物料明细第1行，上限金额不能小于价税合计。"), submit(bill));
    }

    @Test
    void priceListWithoutPricesOrOrderSupplierAndAnUncontrolledUpperAmount() {
        // A price list with no price rows, and a line whose amountup is not controlled, submit
        // without messages.
        DynamicObject bill = order("billstatus", "B", "pricelist", Data.save("pmp_pricelist", "supplierid", supplier,
                "org", org));
        line(bill, "amountandtax", new BigDecimal(100));
        assertEquals(List.of(), submit(bill));
        // With the supplier removed, both the empty supplier and the mismatch with the price
        // list's S1 are reported.
        bill.set("supplier", null);
        assertEquals(List.of("订货供应商不能为空。", "“价目表”供应商与“订货供应商”不一致。"), submit(bill));
    }

    @Test
    void aFreeLineNeedsOverpaymentAllowedUnlessCancelled() {
        DynamicObject bill = order();
        // A zero price without isallowoverpay fails. Change type C exempts the line, and so does
        // clearing the change type and allowing overpay.
        line(bill, "price", BigDecimal.ZERO);
        assertEquals(List.of("物料明细赠品为否并且单价为0，允许超额付款应该为是，请修改。"), submit(bill));
        line(bill, "entrychangetype", "C");
        assertEquals(List.of(), submit(bill));
        line(bill, "entrychangetype", null);
        bill.set("isallowoverpay", true);
        assertEquals(List.of(), submit(bill));
    }

    @Test
    void dayToleranceNeedsTimeControl() {
        DynamicObject bill = order();
        // A receivedayup of 2 is refused until iscontrolday is on.
        line(bill, "receivedayup", 2);
        assertEquals(List.of("物料明细第1行，控制时间为否时，不需要录入允许提前天数。"), submit(bill));
        line(bill, "iscontrolday", true);
        assertEquals(List.of(), submit(bill));
    }
}
