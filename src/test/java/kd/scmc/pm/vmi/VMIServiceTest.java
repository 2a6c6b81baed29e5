/*
 * Tests the VMI chain on the stub store. It covers the audit of pm_transferbill, and the
 * VMIService calls made through Ops.service: check, generate, undo and real-time settlement. It
 * also covers reverse and retry of a settle lot. Setup saves purchase, requesting and settling
 * orgs, a material master with purchase info, a supplier, an entity object for SRC and one enabled
 * settle model for SRC. Settlement cases store a REALTIME settle type for the purchase org, save
 * transfer bills and call AsyncExecuteVMISettle. They then read back the virtual inbound and
 * adjust bills, the settle record, the logs and the user messages.
 */
package kd.scmc.pm.vmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.stub.Store;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.service.settle.VMISettleRetryService;
import kd.scmc.pm.vmi.business.service.settle.VMISettleReverseService;
import kd.scmc.pm.vmi.common.enums.VMISettleOpEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;
import testkit.Data;
import testkit.Ops;

/** The VMI chain: transfer bill audit, the VMI service (push, undo, real-time settlement), reverse and retry by lot. */
class VMIServiceTest {
    /**
     * Source bill entity that the settle model, the generated transfer bills and the undo calls
     * all refer to.
     */
    private static final String SRC = "im_materialreqoutbill";
    private static final String TRANSFER = "pm_transferbill";
    private DynamicObject purOrg;
    private DynamicObject reqOrg;
    private DynamicObject settleOrg;
    private DynamicObject master;
    private DynamicObject material;
    private DynamicObject supplier;

    @BeforeEach
    void setUp() {
        Store.clear();
        purOrg = Data.save("bos_org", "number", "P");
        reqOrg = Data.save("bos_org", "number", "R");
        settleOrg = Data.save("bos_org", "number", "S");
        master = Data.save("bd_material", "number", "M");
        material = Data.save("bd_materialpurchaseinfo", "masterid", master);
        supplier = Data.save("bd_supplier", "number", "V");
        // SRC is stored as an entity object with id and number equal to its key; a generated
        // transfer bill's srcbillform.number reads back as SRC.
        Data.save("bos_entityobject", "id", SRC, "number", SRC);
        // The one settle model, keyed by SRC. Its rule is returned as ruleid by the check,
        // isquoteprice lets audit quote prices, and reverse fails once it is removed by hand.
        Data.save("pm_vmisettlemodel", "srcbillentity", SRC, "vmisettlesrcbillentity", "im_adjustbill",
            "purinbillentity", "im_purinbill", "totransferbillrule", "pm_vmi_reqout2transferbill", "isquoteprice", true,
            "enable", "1");
    }

    /**
     * Builds an unsaved transfer bill for purOrg with the given status and srcbillform.
     */
    private DynamicObject transferBill(String billNo, String status, String srcForm) {
        return Data.make(TRANSFER, "billno", billNo, "billstatus", status, "purorg", purOrg, "srcbillform", srcForm);
    }

    /**
     * Adds a line for the material and supplier with reqOrg as requesting org; kv overrides these
     * or adds fields, and the line is returned.
     */
    private DynamicObject line(DynamicObject bill, Object... kv) {
        return Data.fill(Data.row(bill, "billentry", "material", material, "supplier", supplier, "entryreqorg", reqOrg), kv);
    }

    /**
     * Calls a VMIService method through Ops.service; the result map carries keys such as success,
     * message, checkparam and successlist.
     */
    private static Map<String, Object> call(String method, Object... args) {
        return Ops.service("VMIService", method, args);
    }

    /**
     * Queries every stored row of the entity with no filter. Selecting entry fields such as
     * billentry.qty gives one row per entry line, which is why the counts below are per line.
     */
    private static DynamicObjectCollection rows(String entity, String select) {
        return QueryServiceHelper.query(entity, select, null);
    }

    /** The settle result of the first stored settle record. */
    private static String settleResult() {
        // Reads the result of the first record; each test that uses it has one record.
        return rows("pm_vmisettlerecord", "settleresult").get(0).getString("settleresult");
    }

    /** The purchase org settles VMI in real time. */
    private void realTimeSettlement() {
        // Stores fvmisettletype for purOrg with the REALTIME value, which the settlement tests set
        // before calling AsyncExecuteVMISettle.
        Data.save("bos_sysparam", "app", "/JJVO8XV9MVB", "org", purOrg.getPkValue(), "key", "fvmisettletype", "value",
            VMISettleTypeEnum.REALTIME.getValue());
    }

    @Test
    void auditSetsSettleOrgByRuleAndQuotesPrice() {
        // Focus rule: purOrg, reqOrg and this material master settle through settleOrg.
        Data.save("pm_vmifocussettlerule", "purorg", purOrg, "reqorg", reqOrg, "material", master, "settleorg",
            settleOrg, "enable", "1");
        // An audited purchase price for purOrg, the material and the supplier, with priceandtax
        // 11.305 at a tax rate of 13.
        DynamicObject price = Data.make("pmp_purprice", "billstatus", "C", "org", purOrg);
        Data.row(price, "priceentryentity", "material", master, "supplier", supplier, "price", new BigDecimal("10.005"),
            "priceandtax", new BigDecimal("11.305"), "taxrate", new BigDecimal("13"));
        Data.save(price);
        DynamicObject otherOrg = Data.save("bos_org", "number", "R2");
        DynamicObject bill = transferBill("T1", "B", SRC);
        // The settle currency has amount precision 2, so the first line's amount is 3 × 11.305 =
        // 33.915, rounded to 33.92.
        bill.set("settlecurrency", Data.save("bd_currency", "amtprecision", 2));
        line(bill, "qty", new BigDecimal(3), "istax", true);
        // The second line's requesting org R2 matches no rule, so it keeps the settle org reqOrg
        // it was given.
        line(bill, "qty", new BigDecimal(1), "istax", true, "entryreqorg", otherOrg, "entrysettleorg", reqOrg);

        assertTrue(Ops.run("audit", TRANSFER, bill).isSuccess());
        DynamicObjectCollection lines = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), TRANSFER)
            .getDynamicObjectCollection("billentry");
        assertEquals(settleOrg.getPkValue(), lines.get(0).get("entrysettleorg_id"));
        // compareTo is used because the stored price may carry another scale than the literal.
        assertEquals(0, new BigDecimal("11.305").compareTo(lines.get(0).getBigDecimal("priceandtax")));
        assertEquals(new BigDecimal("33.92"), lines.get(0).getBigDecimal("amountandtax"));
        assertEquals(reqOrg.getPkValue(), lines.get(1).get("entrysettleorg_id"));
    }

    @Test
    void checkAndGenerateTransferBill() {
        // Source bill of reqOrg for purOrg with one line of 5, saved so its id can be passed to
        // the service.
        DynamicObject src = Data.make(SRC, "billno", "OUT1", "org", reqOrg, "purorg", purOrg);
        Data.row(src, "billentry", "material", material, "supplier", supplier, "qty", new BigDecimal(5));
        Data.save(src);
        List<Long> ids = List.of(Data.id(src));

        // The check succeeds and hands back the model's conversion rule as ruleid.
        Map<String, Object> check = call("checkGenerateTransferBill", SRC, ids);
        assertEquals(Boolean.TRUE, check.get("success"));
        assertEquals(Map.of("ruleid", "pm_vmi_reqout2transferbill"), check.get("checkparam"));
        // successlist holds the ids of the transfer bills made. The first is audited, points back
        // to the source bill and takes the source's org as its requesting org.
        Map<String, Object> generated = call("generateTransferBill", SRC, ids, null);
        assertEquals(Boolean.TRUE, generated.get("success"), String.valueOf(generated));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(((List<?>)generated.get("successlist")).get(0), TRANSFER);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals(SRC, bill.getString("srcbillform.number"));
        DynamicObject line = bill.getDynamicObjectCollection("billentry").get(0);
        assertEquals(Data.id(src), line.getLong("srcbillid"));
        assertEquals(reqOrg.getPkValue(), line.get("entryreqorg_id"));

        // A source entity without a settle model is refused at check, and an empty id list is
        // refused at generate.
        assertEquals("VMI结算源单[im_other]未配置VMI结算模型", call("checkGenerateTransferBill", "im_other", ids).get("message"));
        assertEquals("微服务参数不能为空", call("generateTransferBill", SRC, List.of(), null).get("message"));
    }

    @Test
    void undoUnsettledTransferBillButNotSettledOne() {
        // T0 and T1 each have a line sourced from OUT1 and OUT2 respectively. T0's line is
        // unsettled (A) and T1's is settled (C).
        DynamicObject[] srcs = {Data.save(SRC, "billno", "OUT1"), Data.save(SRC, "billno", "OUT2")};
        DynamicObject[] bills = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            bills[i] = transferBill("T" + i, "C", SRC);
            line(bills[i], "srcbillentity", SRC, "srcbillid", srcs[i].getPkValue(), "srcbillnumber", "OUT" + (i + 1),
                "settlestatus", i == 0 ? "A" : "C");
            Data.save(bills[i]);
        }

        // Undo from OUT1 deletes T0. Undo from OUT2 is refused with a message naming OUT2 and T1,
        // and T1 stays stored.
        assertEquals(Boolean.TRUE, call("deleteTransferBill", SRC, List.of(Data.id(srcs[0])), null).get("success"));
        assertNull(BusinessDataServiceHelper.loadSingle(bills[0].getPkValue(), TRANSFER));
        Map<String, Object> refused = call("deleteTransferBill", SRC, List.of(Data.id(srcs[1])), null);
        assertEquals("单据[OUT2]下游单据物权转移单[T1]已经发生VMI结算，不能反审核\n", refused.get("message"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(bills[1].getPkValue(), TRANSFER));
    }

    /** Settles an audited transfer bill of two lines in real time; gives the lot of its record. */
    private String settle(boolean inner) {
        realTimeSettlement();
        DynamicObject bill = transferBill("T1", "C", SRC);
        bill.set("isintertransaction", inner);
        // The first line already has 2 of its 5 joined, so 3 remain to settle. The second line has
        // 4, nothing joined and status A.
        line(bill, "entrysettleorg", settleOrg, "qty", new BigDecimal(5), "baseqty", new BigDecimal(5), "joinqty",
            new BigDecimal(2), "joinbaseqty", new BigDecimal(2));
        line(bill, "entrysettleorg", settleOrg, "qty", new BigDecimal(4), "baseqty", new BigDecimal(4), "settlestatus", "A");
        Data.save(bill);
        call("AsyncExecuteVMISettle", List.of(Data.id(bill)));
        return lot();
    }

    private static String lot() {
        // Reads the lot number of the first record; each settled case stores one record.
        return rows("pm_vmisettlerecord", "settlelotno").get(0).getString("settlelotno");
    }

    /** Each transfer line as its settled base quantity and settle status, e.g. "5C". */
    private static List<String> settled() {
        List<String> out = new ArrayList<>();
        // Stripping trailing zeros makes a base quantity of 5.00 read as 5 and 2.50 as 2.5.
        rows(TRANSFER, "billentry.joinbaseqty,billentry.settlestatus").forEach(line -> out.add(
            line.getBigDecimal("billentry.joinbaseqty").stripTrailingZeros().toPlainString() + line.getString("billentry.settlestatus")));
        return out;
    }

    private static void setRecordResult(VMISettleResultEnum result) {
        // Overwrites the stored result of the first record, so retry finds a failed record without
        // a real failed settlement.
        DynamicObject record = BusinessDataServiceHelper.load("pm_vmisettlerecord", "id,settleresult", null)[0];
        Data.save(Data.fill(record, "settleresult", result.getValue()));
    }

    private static void deleteByHand(String entity) {
        // Removes stored data of the entity outside the VMI services, so a later step finds the
        // bill or model it refers to gone.
        DeleteServiceHelper.delete(entity, null);
    }

    /** The stored logs, each as its operation and result. */
    private static List<String> logs() {
        List<String> out = new ArrayList<>();
        // One entry per log, its optype value followed by its settleresult value.
        rows("pm_vmisettlelog", "optype,settleresult")
            .forEach(log -> out.add(log.getString("optype") + log.getString("settleresult")));
        return out;
    }

    @Test
    void realTimeSettlementMakesAuditedVirtualBillsRecordAndLog() {
        settle(false);
        // Each kind of virtual bill is a single audited bill with two lines. They hold 3 (5 less
        // the 2 already joined) and 4.
        for (String entity : new String[] {"im_purinbill", "im_adjustbill"}) {
            DynamicObjectCollection made = rows(entity, "id,billstatus,billentry.qty");
            assertEquals(2, made.size(), entity);
            assertEquals("C", made.get(0).getString("billstatus"));
            assertEquals(0, new BigDecimal(3).compareTo(made.get(0).getBigDecimal("billentry.qty")));
            assertEquals(0, new BigDecimal(4).compareTo(made.get(1).getBigDecimal("billentry.qty")));
        }
        // One record with two lines, both pointing at the single inbound bill and the single
        // adjust bill.
        DynamicObjectCollection record = rows("pm_vmisettlerecord",
            "settleresult,billentry.purinbillid,billentry.invbillid,billentry.purinbillstatus,billentry.invbillstatus");
        assertEquals(2, record.size());
        for (DynamicObject line : record) {
            assertEquals(VMISettleResultEnum.SETTLESCUESS.getValue(), line.getString("settleresult"));
            assertEquals(rows("im_purinbill", "id").get(0).get("id"), line.get("billentry.purinbillid"));
            assertEquals(rows("im_adjustbill", "id").get(0).get("id"), line.get("billentry.invbillid"));
            assertEquals("C", line.getString("billentry.invbillstatus"));
        }
        assertEquals(List.of(VMISettleOpEnum.SETTLE.getValue() + VMISettleResultEnum.SETTLESCUESS.getValue()),
            logs());
        // A successful settlement sends no message to users.
        assertTrue(rows("msg_message", "id").isEmpty());
        assertEquals(List.of("5C", "4C"), settled());

        // Settling the same bill again makes no new inbound bill, and its log carries the text
        // checked here.
        call("AsyncExecuteVMISettle", List.of(rows(TRANSFER, "id").get(0).get("id")));
        assertEquals(1, rows("im_purinbill", "id").size());
        assertTrue(rows("pm_vmisettlelog", "settlelogtag").get(1).getString("settlelogtag").contains("没有可结算的数量"));
    }

    @Test
    void reverseDeletesVirtualBillsAndRecord() {
        // Reverse by lot deletes both virtual bills and the record and logs a successful reverse.
        // The lines drop back to 2 joined with status B, and to 0 with status A.
        OperationResult result = VMISettleReverseService.settleReverse(settle(false));
        assertEquals("反结算成功。", result.getMessage());
        assertTrue(rows("im_purinbill", "id").isEmpty());
        assertTrue(rows("im_adjustbill", "id").isEmpty());
        assertTrue(rows("pm_vmisettlerecord", "id").isEmpty());
        assertEquals(VMISettleOpEnum.REVERSE.getValue() + VMISettleResultEnum.REVERSESUCCESS.getValue(),
            logs().get(1));
        assertEquals(List.of("2B", "0A"), settled());

        // Settling again after the reverse gives the same fully settled lines as before.
        call("AsyncExecuteVMISettle", List.of(rows(TRANSFER, "id").get(0).get("id")));
        assertEquals(1, rows("im_purinbill", "id").size());
        assertEquals(List.of("5C", "4C"), settled());
    }

    @Test
    void reverseOfGeneratedBillLeavesItsLinesUnsettledSoItsSourceCanBeUndone() {
        realTimeSettlement();
        // The rule supplies settleOrg to the lines of the bill that generate makes from the source
        // bill.
        Data.save("pm_vmifocussettlerule", "purorg", purOrg, "reqorg", reqOrg, "material", master, "settleorg",
            settleOrg, "enable", "1");
        DynamicObject src = Data.make(SRC, "billno", "OUT1", "org", reqOrg, "purorg", purOrg);
        for (String qty : new String[] {"5", "2.5"}) {
            Data.row(src, "billentry", "material", material, "supplier", supplier, "qty", new BigDecimal(qty),
                "baseqty", new BigDecimal(qty));
        }
        List<Long> ids = List.of(Data.id(Data.save(src)));
        // The successlist of generate is passed straight on as the ids to settle.
        call("AsyncExecuteVMISettle", call("generateTransferBill", SRC, ids, null).get("successlist"));
        assertEquals(List.of("5C", "2.5C"), settled());

        // Reversing the lot clears the joined quantity and settle status of both generated lines.
        assertEquals("反结算成功。", VMISettleReverseService.settleReverse(lot()).getMessage());
        assertEquals(List.of("0null", "0null"), settled()); // back to the empty status the lines had
        // With nothing settled left, undo from the source deletes the generated transfer bill.
        assertEquals(Boolean.TRUE, call("deleteTransferBill", SRC, ids, null).get("success"));
        assertTrue(rows(TRANSFER, "id").isEmpty());
    }

    @Test
    void reverseWithVirtualBillGoneUndoesNothingUntilRetried() {
        String lot = settle(false);
        // The adjust bill's id is kept before it is removed, because the record's details text
        // names it.
        Object adjustId = rows("im_adjustbill", "id").get(0).get("id");
        deleteByHand("im_adjustbill");

        // The reverse fails as a whole: the inbound bill stays audited, and the record is marked
        // REVERSEFAIL with details naming the missing adjust bill.
        OperationResult result = VMISettleReverseService.settleReverse(lot);
        assertEquals("反结算失败。", result.getMessage());
        assertEquals(List.of("结算批号为 " + lot + " 反结算失败，具体信息请查看结算记录。"), Ops.messages(result));
        assertEquals("C", rows("im_purinbill", "billstatus").get(0).getString("billstatus"));
        DynamicObject record = rows("pm_vmisettlerecord", "settleresult,settledetails").get(0);
        assertEquals(VMISettleResultEnum.REVERSEFAIL.getValue(), record.getString("settleresult"));
        assertEquals("库存调整单 ID为 " + adjustId + " 不存在。", record.getString("settledetails"));
        // The failed record keeps the bill that is left, and the next reverse removes it.
        assertEquals("反结算成功。", VMISettleReverseService.settleReverse(lot).getMessage());
        assertTrue(rows("im_purinbill", "id").isEmpty());
        assertTrue(rows("pm_vmisettlerecord", "id").isEmpty());
    }

    @Test
    void reverseThatThrowsFailsItsLot() {
        String lot = settle(false);
        // Without the settle model the reverse fails, the record is REVERSEFAIL and the adjust
        // bill stays audited.
        deleteByHand("pm_vmisettlemodel");

        assertEquals("反结算失败。", VMISettleReverseService.settleReverse(lot).getMessage());
        assertEquals(VMISettleResultEnum.REVERSEFAIL.getValue(), settleResult());
        assertEquals("C", rows("im_adjustbill", "billstatus").get(0).getString("billstatus"));
    }

    @Test
    void retryAuditsTheVirtualBillsAFailedSettlementLeft() {
        String lot = settle(false);
        // Each virtual bill is unaudited and then unsubmitted, in that order, leaving both
        // unaudited.
        for (String entity : new String[] {"im_purinbill", "im_adjustbill"}) {
            for (String op : new String[] {"unaudit", "unsubmit"}) {
                OperateHelper.invokeBillOp(op, entity, new Object[] {rows(entity, "id").get(0).get("id")});
            }
        }
        // Marking the record SETTLEFAIL is what lets retry pick the lot up.
        setRecordResult(VMISettleResultEnum.SETTLEFAIL);

        // Retry audits both virtual bills again, marks the record successful and adds a RETRY log
        // with the success result.
        OperationResult result = VMISettleRetryService.retrySettle(lot);
        assertEquals("重试结算成功。", result.getMessage());
        assertEquals("C", rows("im_purinbill", "billstatus").get(0).getString("billstatus"));
        assertEquals("C", rows("im_adjustbill", "billstatus").get(0).getString("billstatus"));
        assertEquals(VMISettleResultEnum.SETTLESCUESS.getValue(), settleResult());
        assertEquals(VMISettleOpEnum.RETRY.getValue() + VMISettleResultEnum.SETTLESCUESS.getValue(),
            logs().get(1));

        // A second retry of the now successful lot handles no bill, reports no error and adds no
        // log.
        OperationResult none = VMISettleRetryService.retrySettle(lot);
        assertEquals(0, none.getBillCount());
        assertTrue(none.getAllErrorOrValidateInfo().isEmpty());
        assertEquals(2, logs().size());
    }

    @Test
    void retryWithVirtualBillGoneFails() {
        String lot = settle(false);
        Object adjustId = rows("im_adjustbill", "id").get(0).get("id");
        deleteByHand("im_adjustbill");
        // With the adjust bill gone and the record failed, retry fails. The record stays
        // SETTLEFAIL with details naming the missing bill, and the log records RETRY with the fail
        // result.
        setRecordResult(VMISettleResultEnum.SETTLEFAIL);

        OperationResult result = VMISettleRetryService.retrySettle(lot);
        assertEquals("重试结算失败。", result.getMessage());
        assertEquals(List.of("结算批号为 " + lot + " 重试结算失败，具体信息请查看结算记录。"), Ops.messages(result));
        DynamicObject record = rows("pm_vmisettlerecord", "settleresult,settledetails").get(0);
        assertEquals(VMISettleResultEnum.SETTLEFAIL.getValue(), record.getString("settleresult"));
        assertEquals("库存调整单 ID为 " + adjustId + " 不存在。", record.getString("settledetails"));
        assertEquals(VMISettleOpEnum.RETRY.getValue() + VMISettleResultEnum.SETTLEFAIL.getValue(),
            logs().get(1));
    }

    @Test
    void innerTransactionBillSettlesRetriesAndReversesWithoutVirtualBills() {
        // An inner transaction bill settles with a successful record but makes no virtual inbound
        // bill; it can still be retried and reversed.
        String lot = settle(true);
        assertEquals(VMISettleResultEnum.SETTLESCUESS.getValue(), settleResult());
        assertTrue(rows("im_purinbill", "id").isEmpty());
        setRecordResult(VMISettleResultEnum.SETTLEFAIL);

        assertEquals("重试结算成功。", VMISettleRetryService.retrySettle(lot).getMessage());
        assertEquals(VMISettleResultEnum.SETTLESCUESS.getValue(), settleResult());
        assertEquals("反结算成功。", VMISettleReverseService.settleReverse(lot).getMessage());
        assertTrue(rows("pm_vmisettlerecord", "id").isEmpty());
        assertEquals(List.of("AA", "CA", "BC"), logs()); // settled, retried, reversed
    }

    @Test
    void settlementWithoutModelFailsAndTellsTheUser() {
        // The current user is set to 7, and the failure message is expected to be addressed to
        // that user.
        RequestContext.get().setCurrUserId(7L);
        realTimeSettlement();
        // T9's srcbillform is im_other, for which no settle model exists.
        DynamicObject[] bills = {transferBill("T1", "C", SRC), transferBill("T9", "C", "im_other")};
        for (DynamicObject bill : bills) {
            line(bill, "entrysettleorg", settleOrg, "qty", new BigDecimal(5), "baseqty", new BigDecimal(5));
            Data.save(bill);
        }

        // Both bills are settled in one call. The log names im_other, one message names both bills
        // in either order, and no record is stored for either bill.
        call("AsyncExecuteVMISettle", List.of(Data.id(bills[0]), Data.id(bills[1])));
        assertEquals("[im_other] 未找到匹配地结算模型。", rows("pm_vmisettlelog", "settlelogtag").get(0).getString("settlelogtag"));
        DynamicObject msg = rows("msg_message", "content,userids").get(0);
        assertTrue(msg.getString("content").matches("物权转移单 (T1，T9|T9，T1) 结算失败。"), msg.getString("content"));
        assertEquals("7", msg.getString("userids"));
        assertTrue(rows("pm_vmisettlerecord", "id").isEmpty());
    }

    @Test
    void unauditedTransferBillFailsItsRecordAndMakesNoVirtualBill() {
        realTimeSettlement();
        // The transfer bill has status B, so it is not audited. Its record fails with details
        // naming T2, no virtual inbound bill is made and the user gets a failure message.
        DynamicObject bill = transferBill("T2", "B", SRC);
        line(bill, "entrysettleorg", settleOrg, "qty", new BigDecimal(5), "baseqty", new BigDecimal(5));
        Data.save(bill);

        call("AsyncExecuteVMISettle", List.of(Data.id(bill)));
        DynamicObject record = rows("pm_vmisettlerecord", "settleresult,settledetails").get(0);
        assertEquals(VMISettleResultEnum.SETTLEFAIL.getValue(), record.getString("settleresult"));
        assertEquals("物权转移单 T2 未审核，不能结算。", record.getString("settledetails"));
        assertTrue(rows("im_purinbill", "id").isEmpty());
        assertEquals("物权转移单 T2 结算失败。", rows("msg_message", "content").get(0).getString("content"));
    }
}
