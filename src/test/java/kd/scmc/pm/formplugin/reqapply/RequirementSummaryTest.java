/*
 * Tests the requirement summary flow. The pm_reqforsumofneeds query form lists open requirement
 * lines under a path, and its sum action opens pm_reqsumresult, which saves a summed requirement
 * bill. pm_reqsumtopurapply turns selected lines into one purchase apply bill, and a push by rule
 * pm_req2pur converts requirement lines directly. setUp logs in user 7 at O1 and builds orgs O2
 * and O3, units with one box to 10 pcs, M1 created by O1 and M2 by O3, a default scheme, an
 * enabled O1 path for requiring org O2 and both materials, a disabled O1 path, and bill type BT1.
 * line makes one open line per bill, and summed sums two of them.
 */
package kd.scmc.pm.formplugin.reqapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Forms;
import kd.bos.stub.Store;
import testkit.Data;

/** The requirement summary: query form, summary into requirement and purchase apply bills, push to purchase apply. */
class RequirementSummaryTest {
    /**
     * The login org and the org of the enabled path.
     */
    private DynamicObject sumOrg;
    private DynamicObject reqOrg;
    /**
     * Neither the path's org nor one of its requiring orgs.
     */
    private DynamicObject otherOrg;
    private DynamicObject pcs;
    private DynamicObject box;
    private DynamicObject m1;
    private DynamicObject m2;
    private DynamicObject scheme;
    private DynamicObject path;
    private DynamicObject billType;

    @BeforeEach
    void setUp() {
        Store.clear();
        sumOrg = Data.save("bos_org", "number", "O1");
        reqOrg = Data.save("bos_org", "number", "O2");
        otherOrg = Data.save("bos_org", "number", "O3");
        Data.login(7L, Data.id(sumOrg), null, null, sumOrg);
        pcs = Data.save("bd_measureunits", "number", "pcs", "precision", 2);
        box = Data.save("bd_measureunits", "number", "box", "precision", 2);
        // The conversion names no material: one box is 10 pcs.
        Data.save("bd_unitconv", "fromunit", box.getPkValue(), "tounit", pcs.getPkValue(), "rate", new BigDecimal("10"));
        m1 = Data.save("bd_material", "name", "M1", "createorg", sumOrg, "baseunit", pcs, "auxptyunit", box);
        // Created by O3, so O1 may not sum it, as a test below shows.
        m2 = Data.save("bd_material", "name", "M2", "createorg", otherOrg, "baseunit", pcs, "auxptyunit", box);
        scheme = Data.make("pm_reqsumscheme", "enable", true, "isdefault", true);
        Data.row(scheme, "entryentity", "sumcode", "billentry.materialmasterid");
        Data.save(scheme);
        path = Data.make("pm_reqpathsettings", "org", sumOrg, "enable", "1", "reqkind", "A", "sumscheme", scheme);
        Data.row(path, "reqorg", "fbasedataid", reqOrg);
        Data.row(path, "entry", "kind", "A", "material", m1);
        Data.row(path, "entry", "kind", "A", "material", m2);
        Data.save(path);
        // A disabled path of the same org, which the form must pass over when it fills the path.
        Data.save("pm_reqpathsettings", "org", sumOrg, "enable", "0", "reqkind", "A");
        billType = Data.save("bos_billtype", "number", "BT1");
    }

    /** A requirement bill with one open line of the material; kv overrides fields of the line or of the bill. */
    private DynamicObject line(DynamicObject org, DynamicObject material, String baseQty, Object... kv) {
        // Each call saves a new purchase info for the material, with purchase unit box.
        DynamicObject info = Data.save("bd_materialpurchaseinfo", "masterid", material, "purchaseunit", box);
        // The defaults are values the query accepts; the tests below change one of them to leave a
        // line out.
        DynamicObject bill = Data.make("pm_requirapplybill", "org", org, "billstatus", "C", "closestatus", "A",
                "biztime", new Date(), "billtype", billType, "bizorg", org);
        DynamicObject row = Data.row(bill, "billentry", "material", info, "materialmasterid", material, "reqkind", "A",
                "rowclosestatus", "A", "rowterminatestatus", "A", "balancestatus", "C", "baseqty", new BigDecimal(baseQty),
                "qty", new BigDecimal(baseQty), "auxqty", new BigDecimal("5"), "unit", pcs, "baseunit", pcs, "auxunit", box,
                "reqdate", day(3));
        // Each key goes to the line if the line's type has that property, otherwise to the bill,
        // so "billstatus" sets the bill and "rowclosestatus" sets the line.
        for (int i = 0; i < kv.length; i += 2) {
            (row.getDynamicObjectType().getProperty((String) kv[i]) != null ? row : bill).set((String) kv[i], kv[i + 1]);
        }
        Data.save(bill);
        // Returns the entry, whose getParent is the bill.
        return bill.getDynamicObjectCollection("billentry").get(0);
    }

    private static Date day(int plusDays) {
        // Midnight of today plus the given days in the system zone, so tests can compare it by
        // equals with the dates the forms hold.
        return at(LocalDate.now().plusDays(plusDays));
    }

    private static Date at(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static Object id(DynamicObject row) {
        return row.getPkValue();
    }

    private FormView queried() {
        FormView form = Forms.open("pm_reqforsumofneeds", null);
        // The query is filtered by bill type, so lines of another bill type stay out.
        form.set("billtype", billType.getPkValue());
        form.invoke("query");
        return form;
    }

    private static List<Object> listed(FormView form) {
        // The entry keys of the rows the list shows, in list order.
        return ((BillList) form.getControl("billlistap")).getRows().stream().map(ListSelectedRow::getEntryPrimaryKeyValue)
                .collect(Collectors.toList());
    }

    /** Two lines of m1 (10 base, 2 already summed; 6 base) selected in the query form, then sum. */
    private FormView summed(FormView form) {
        // Line a has 10 base with 2 already summed, so 8 are left; line b has 6 at O2 and a need
        // date one day ahead, earlier than a's.
        Object a = id(line(sumOrg, m1, "10", "unionsumbaseqty", new BigDecimal("2"), "auxqty", new BigDecimal("5")));
        Object b = id(line(reqOrg, m1, "6", "auxqty", new BigDecimal("3"), "reqdate", day(1)));
        // Queries again so the new lines appear, then selects them by their positions in the list.
        form.invoke("query");
        BillList list = form.getControl("billlistap");
        list.select(listed(form).indexOf(a), listed(form).indexOf(b));
        form.invoke("sum");
        // The sum opens the result form as the first child, so this assumes no child was open
        // before.
        return form.getChildren().get(0);
    }

    @Test
    void openingFillsOrgAndPathAndQueryListsOnlyTheOpenLinesOfThePath() {
        List<Object> good = List.of(id(line(sumOrg, m1, "5")), id(line(reqOrg, m2, "5")));
        DynamicObject m3 = Data.save("bd_material", "createorg", sumOrg);
        // Each of these lines breaks one rule and must not be listed: org O3, material outside the
        // path, bill status B, bill closed, line closed, line terminated, nothing left to sum (5
        // of 5), part already applied, kind B, a date 40 days back that falls before the one-month
        // start date, and another bill type.
        line(otherOrg, m1, "5");
        line(sumOrg, m3, "5");
        line(sumOrg, m1, "5", "billstatus", "B");
        line(sumOrg, m1, "5", "closestatus", "B");
        line(sumOrg, m1, "5", "rowclosestatus", "B");
        line(sumOrg, m1, "5", "rowterminatestatus", "B");
        line(sumOrg, m1, "5", "unionsumbaseqty", new BigDecimal("5"));
        line(sumOrg, m1, "5", "applybaseqty", new BigDecimal("1"));
        line(sumOrg, m1, "5", "reqkind", "B");
        line(sumOrg, m1, "5", "biztime", day(-40));
        line(sumOrg, m1, "5", "billtype", Data.save("bos_billtype"));

        FormView form = queried();
        // The start date defaults to one month before today.
        assertEquals(at(LocalDate.now().minusMonths(1)), form.getModel().getValue("applydate_startdate"));
        assertEquals(sumOrg.getPkValue(), ((DynamicObject) form.getModel().getValue("org")).getPkValue());
        assertEquals(path.getPkValue(), ((DynamicObject) form.getModel().getValue("reqpathsum")).getPkValue());
        assertEquals("A", form.getModel().getValue("reqkind"));
        assertEquals(Set.copyOf(good), Set.copyOf(listed(form)));

        ((BillList) form.getControl("billlistap")).clickLink(0);
        // Clicking the first row's link opens that row's bill in edit mode under the bill's key.
        BillShowParameter shown = (BillShowParameter) form.getShownForms().get(0);
        assertEquals("pm_requirapplybill", shown.getFormId());
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        assertEquals(((BillList) form.getControl("billlistap")).getRows().get(0).getPrimaryKeyValue(), shown.getPkId());

        form.set("org", null);
        // Without a summary org, the path lookup returns nothing and asks for the org first.
        assertNull(form.f7("reqpathsum", 0));
        assertEquals(List.of("请先选择汇总组织。"), form.notices("tip"));
    }

    @Test
    void sumOpensTheResultFormWithTheSelectedLines() {
        FormView form = queried();
        form.invoke("sum");
        assertEquals(List.of("请选择需要进行汇总的数据行"), form.notices("tip"));
        FormView result = summed(form);
        assertEquals("pm_reqsumresult", result.getEntityId());
        // Both selection params hold two entries, and the org goes as a string of its key.
        Map<String, Object> params = result.getFormShowParameter().getCustomParams();
        assertEquals(2, ((List<?>) params.get("selectline")).size());
        assertEquals(2, ((List<?>) params.get("selectentryline")).size());
        assertEquals(scheme.getPkValue(), params.get("sumSchemeId"));
        assertEquals(String.valueOf(sumOrg.getPkValue()), params.get("org"));
    }

    @Test
    void aMaterialTheSummaryOrgMayNotUseStopsTheSum() {
        line(sumOrg, m2, "5");
        FormView form = queried();
        ((BillList) form.getControl("billlistap")).select(0);
        // The M2 line is the only one listed, and summing it is stopped before any form opens.
        form.invoke("sum");
        assertEquals(List.of("汇总组织没有物料【M2】的权限，无法汇总。"), form.notices("tip"));
        assertTrue(form.getShownForms().isEmpty());
    }

    @Test
    void aSummaryMakesOneRequirementBillWithTheSummedLine() {
        FormView form = queried();
        FormView result = summed(form);
        assertEquals("按照需求汇总方案计算，2张（共2行）需求申请单被汇总为1行", ((Label) result.getControl("sumlab")).getText());
        List<DynamicObject> rows = result.getModel().getEntryEntity("resultentryentity");
        assertEquals(1, rows.size());
        // There is one row for M1 with base (10 − 2) + 6 = 14; aux is scaled by what is left of
        // each line: 5 × 8/10 = 4, plus 3, gives 7.
        assertEquals(0, new BigDecimal("14").compareTo(rows.get(0).getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal("7").compareTo(rows.get(0).getBigDecimal("auxqty")));
        assertEquals(0, new BigDecimal("14").compareTo(rows.get(0).getBigDecimal("checkneedsnum")));
        result.set("checkneedsnum", new BigDecimal("9"), 0);
        // The checked quantity drives the base quantity, here 9.
        assertEquals(0, new BigDecimal("9").compareTo(rows.get(0).getBigDecimal("baseqty")));

        result.invoke("botpreq");
        assertTrue(result.isClosed());
        // The form returns the keys of the bills it made, then closes.
        List<?> made = (List<?>) result.getReturnData();
        assertEquals(1, made.size());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(made.get(0), "pm_requirapplybill");
        assertEquals(sumOrg.getPkValue(), bill.getDynamicObject("org").getPkValue());
        List<DynamicObject> entries = bill.getDynamicObjectCollection("billentry");
        assertEquals(1, entries.size());
        assertEquals(0, new BigDecimal("9").compareTo(entries.get(0).getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal("9").compareTo(entries.get(0).getBigDecimal("qty")));
        // Base and qty are 9 in pcs, aux stays 7, and the need date is the earlier one, b's.
        assertEquals(0, new BigDecimal("7").compareTo(entries.get(0).getBigDecimal("auxqty")));
        assertEquals(day(1), entries.get(0).getDate("reqdate"));
        // srcbillid and srcbillentryid point into the same source bill.
        assertEquals(entries.get(0).get("srcbillid"), QueryServiceHelper.query("pm_requirapplybill", "id", new QFilter[] {
            new QFilter("billentry.id", "=", entries.get(0).get("srcbillentryid"))}).get(0).get("id"));
        // The summary took 9 of the 14 left: 8 from the first line, which has nothing left, 1 from the second.
        form.invoke("query");
        // Of the two lines, only the second is still listed, and its summed base is 1.
        List<DynamicObject> open = QueryServiceHelper.query("pm_requirapplybill", "billentry.id,billentry.unionsumbaseqty",
            new QFilter[] {new QFilter("billentry.id", "in", listed(form))});
        assertEquals(1, open.size());
        assertEquals(0, BigDecimal.ONE.compareTo(open.get(0).getBigDecimal("billentry.unionsumbaseqty")));
        // The last shown form lists pm_sumreqapplybill, and its filter selects exactly the new
        // bill.
        ListShowParameter list = (ListShowParameter) form.getShownForms().get(form.getShownForms().size() - 1);
        assertEquals("pm_sumreqapplybill", list.getBillFormId());
        assertEquals(List.of(bill.getPkValue()), QueryServiceHelper.query("pm_requirapplybill", "id",
                list.getListFilterParameter().all()).stream().map(r -> r.get("id")).collect(Collectors.toList()));
    }

    private FormView purApplySummary(DynamicObject a, DynamicObject b) {
        // selectline maps each bill key, as a string, to the chosen entry keys; selectentryline
        // lists those entry keys.
        Map<String, Object> params = Map.of("selectline", Map.of(String.valueOf(a.getParent().getPkValue()), List.of(id(a)),
                String.valueOf(b.getParent().getPkValue()), List.of(id(b))), "selectentryline", List.of(id(a), id(b)));
        return Forms.open("pm_reqsumtopurapply", params);
    }

    @Test
    void aSummaryMakesOnePurchaseApplyBillWithItsDefaults() {
        FormView form = purApplySummary(line(sumOrg, m1, "10", "auxqty", new BigDecimal("5")),
                line(reqOrg, m1, "6", "auxqty", new BigDecimal("3")));
        List<DynamicObject> rows = form.getModel().getEntryEntity("resultentryentity");
        assertEquals(1, rows.size());
        assertEquals(0, new BigDecimal("16").compareTo(rows.get(0).getBigDecimal("baseqty")));
        // 10 + 6 = 16 pcs, which in the purchase unit box is 16 / 10 = 1.6.
        assertEquals(0, new BigDecimal("1.6").compareTo(rows.get(0).getBigDecimal("checkneedsnum")));
        assertEquals(2, listed(queried()).size());
        form.invoke("generateneeds");
        // Generating the bill uses up both lines, so the query lists neither.
        assertTrue(listed(queried()).isEmpty());
        assertTrue(form.isClosed());
        DynamicObject[] bills = BusinessDataServiceHelper.load("pm_purapplybill", "id", null);
        assertEquals(1, bills.length);
        assertTrue(bills[0].getDate("biztime") != null);
        DynamicObject entry = bills[0].getDynamicObjectCollection("billentry").get(0);
        assertEquals(1, bills[0].getDynamicObjectCollection("billentry").size());
        assertEquals(0, new BigDecimal("16").compareTo(entry.getBigDecimal("baseqty")));
        // Aux adds up as 5 + 3 = 8, and qty is 1.6 in box.
        assertEquals(0, new BigDecimal("8").compareTo(entry.getBigDecimal("auxqty")));
        assertEquals(0, new BigDecimal("1.6").compareTo(entry.getBigDecimal("qty")));
        assertEquals(box.getPkValue(), entry.getDynamicObject("unit").getPkValue());
    }

    @Test
    void aMaterialWithoutPurchaseInfoIsSummedWithoutUnits() {
        DynamicObject a = line(sumOrg, m1, "10");
        DynamicObject b = line(sumOrg, m2, "6");
        // Deleting M2's purchase info leaves its row without a purchase unit; the lines stay apart
        // because their materials differ.
        DeleteServiceHelper.delete("bd_materialpurchaseinfo", new QFilter[] {new QFilter("masterid", "=", m2.getPkValue())});
        List<DynamicObject> rows = purApplySummary(a, b).getModel().getEntryEntity("resultentryentity");
        assertEquals(2, rows.size());
        DynamicObject row = rows.stream().filter(r -> m2.getPkValue().equals(r.getDynamicObject("materialmasterid").getPkValue()))
                .findFirst().get();
        assertEquals(0, new BigDecimal("6").compareTo(row.getBigDecimal("baseqty")));
        assertNull(row.getDynamicObject("purchaseunit"));
    }

    @Test
    void withoutRuleOrDefaultSchemeThePurchaseApplySummaryShowsNoRows() {
        DynamicObject a = line(sumOrg, m1, "10");
        DynamicObject b = line(sumOrg, m1, "6");
        // With no default scheme left, the form shows a tip and no rows.
        scheme.set("isdefault", false);
        Data.save(scheme);
        FormView form = purApplySummary(a, b);
        assertEquals(List.of("请维护需求汇总方案。"), form.notices("tip"));
        assertTrue(form.getModel().getEntryEntity("resultentryentity").isEmpty());
        List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules("pm_requirapplybill", "pm_purapplybill");
        // With every rule from requirement to purchase apply turned off, the rule tip shows
        // although the scheme is still not default, so the rule check comes first. The finally
        // block turns the rules on again even if the open throws.
        rules.forEach(r -> r.enabled = false);
        try {
            form = purApplySummary(a, b);
        } finally {
            rules.forEach(r -> r.enabled = true);
        }
        assertEquals(List.of("请维护需求申请单生成采购申请单的转换规则。"), form.notices("tip"));
        assertTrue(form.getModel().getEntryEntity("resultentryentity").isEmpty());
    }

    @Test
    void thePushLeavesOutLinesOfARequiringOrgAndMarksMallLines() {
        DynamicObject top = line(sumOrg, m1, "4");
        DynamicObject lower = line(reqOrg, m1, "6");
        DynamicObject unsummed = line(otherOrg, m1, "3");
        // Sets ismall for M1 at O1, which shows as purmethod mall on the pushed line.
        Data.save("bd_purchasestrategy", "org", sumOrg.getPkValue(), "material", m1.getPkValue(), "ismall", true);
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("pm_requirapplybill");
        args.setTargetEntityNumber("pm_purapplybill");
        args.setRuleId("pm_req2pur");
        List<ListSelectedRow> selected = new ArrayList<>();
        selected.add(new ListSelectedRow(top.getParent().getPkValue(), id(top)));
        selected.add(new ListSelectedRow(lower.getParent().getPkValue(), id(lower)));
        selected.add(new ListSelectedRow(unsummed.getParent().getPkValue(), id(unsummed)));
        args.setSelectedRows(selected);
        // Three lines go in: one at O1, one at the requiring org O2, and one at O3, outside the
        // path.
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        List<DynamicObject> targets = result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence, null);
        // The O2 line is left out; the O1 line and the O3 line land in separate target bills, with
        // the O1 line first.
        assertEquals(2, targets.size());
        assertEquals(id(unsummed), targets.get(1).getDynamicObjectCollection("billentry").get(0).get("srcbillentryid"));
        List<DynamicObject> entries = targets.get(0).getDynamicObjectCollection("billentry");
        assertEquals(1, entries.size());
        assertEquals(id(top), entries.get(0).get("srcbillentryid"));
        assertEquals("mall", entries.get(0).getString("purmethod"));
        SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
        // After saving, only the O2 line is still open.
        assertEquals(List.of(id(lower)), listed(queried()));
    }
}
