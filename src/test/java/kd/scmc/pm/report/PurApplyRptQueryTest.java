/*
 * Tests the purchase apply report pm_purapplyrpt through a stubbed report view. The first test
 * covers the filter form: its defaults, the fields it clears when the org changes, and the queries
 * it refuses. The second test covers the rows the query returns. Each test starts from an emptied
 * Store and a login given one saved org, which the first test expects as the default of orgfield.
 * The row test links an apply line to an order, an inbound and a return by hand, then expects the
 * query to join them into one row per apply bill of that org.
 */
package kd.scmc.pm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.ReportView;
import kd.bos.stub.Store;
import kd.scmc.pm.business.helper.BotpHepler;
import testkit.Data;

class PurApplyRptQueryTest {
    private static final String REPORT = "pm_purapplyrpt";
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        // Emptying the stub store keeps bills saved by an earlier test out of this test's queries
        // and loads.
        Store.clear();
        org = Data.save("bos_org");
        Data.login(7L, 0L, REPORT, "01", org);
    }

    @Test
    void theFilterDefaultsTheOrgAndTodayClearsWhatHangsOnTheOrgAndRefusesAQueryWithoutOrgOrDate() {
        ReportView report = ReportView.open(REPORT);
        assertEquals(org.getPkValue(), ((DynamicObject) report.getModel().getValue("orgfield")).getPkValue());
        assertEquals(DateUtils.truncate(new Date(), Calendar.DATE), report.getModel().getValue("startdatefield"));
        report.pick("reqdeptfield", 0, Data.id(Data.save("bos_adminorg")));
        report.pick("materialfield", 0, Data.id(Data.save("bd_material")));
        report.pick("projectfield", 0, Data.id(Data.save("bd_project")));
        // Switching orgfield to another org must empty all three fields picked under the old org.
        report.set("orgfield", Data.save("bos_org"));
        assertNull(report.getModel().getValue("reqdeptfield"));
        assertNull(report.getModel().getValue("materialfield"));
        assertNull(report.getModel().getValue("projectfield"));

        // With no org, each of the three f7 pick lists opens nothing and the query is refused.
        // These four calls give the four identical org notices in the list asserted at the end.
        report.set("orgfield", null);
        assertNull(report.f7("reqdeptfield", 0));
        assertNull(report.f7("materialfield", 0));
        assertNull(report.f7("projectfield", 0));
        assertNull(report.query());
        report.set("orgfield", org);
        // With the org restored and the end date cleared, the query is refused for the date
        // instead, which gives the fifth and last notice.
        report.set("enddatefield", null);
        assertNull(report.query());
        assertEquals(List.of("请选择需求组织。", "请选择需求组织。", "请选择需求组织。", "请选择需求组织。", "请选择日期。"),
                report.notices("tip"));
    }

    /**
     * Saves a status C apply bill of one line, with quantity and apply quantity 10. It is dated
     * now, so it falls on the today start date the filter defaults to.
     */
    private DynamicObject apply(String billno, DynamicObject org) {
        DynamicObject bill = Data.make("pm_purapplybill", "billno", billno, "billstatus", "C", "org", org, "biztime", new Date());
        Data.row(bill, "billentry", "qty", new BigDecimal("10"), "applyqty", new BigDecimal("10"));
        return Data.save(bill);
    }

    /**
     * Saves a status C bill of one line that names its source line through srcbillentity and
     * srcbillentryid. The inbound and the return are tied into the chain this way, without a push.
     */
    private static DynamicObject bill(String entity, String billno, String srcEntity, Object srcEntryId, String qty) {
        DynamicObject bill = Data.make(entity, "billno", billno, "billstatus", "C");
        Data.row(bill, "billentry", "srcbillentity", srcEntity, "srcbillentryid", srcEntryId, "qty", new BigDecimal(qty));
        return Data.save(bill);
    }

    /**
     * Gives the primary key of the first billentry row: the push map and the source link fields
     * key on entry ids, not bill ids.
     */
    private static Object line(DynamicObject bill) {
        return bill.getDynamicObjectCollection("billentry").get(0).getPkValue();
    }

    @Test
    void eachApplyLineShowsItsOrderInboundAndReturnAndALineWithNothingDownstreamShowsEmpty() {
        DynamicObject pushed = apply("PR-1", org);
        apply("PR-2", org);
        // PR-3 belongs to a second org, so the default org filter must leave it out of the rows.
        apply("PR-3", Data.save("bos_org"));
        // Only PR-1's line is pushed to an order, with the map pairing entry id to bill id; PR-2
        // gets nothing downstream.
        BotpHepler.botpGenerateTargetBill(Map.of((Long) line(pushed), Data.id(pushed)), "pm_purapplybill", "billentry",
                "pm_purorderbill", "billentry", "save", null);
        // The pushed order is the only pm_purorderbill in the emptied store, so the first loaded
        // bill is it. It is then numbered PO-1 and set to status C.
        DynamicObject order = BusinessDataServiceHelper.load("pm_purorderbill", "id", null)[0];
        Data.save(Data.fill(order, "billno", "PO-1", "billstatus", "C"));
        DynamicObject inbound = bill("im_purinbill", "IN-1", "pm_purorderbill", line(order), "10");
        // The return is an inbound bill of -5 sourced from IN-1's line. The report shows its
        // return quantity as 5.
        bill("im_purinbill", "RET-1", "im_purinbill", line(inbound), "-5");

        List<String> rows = Data.rows(ReportView.open(REPORT).query(), "billno", "purorderbillno", "purinbillno",
                "returnbillno", "returnqty");
        // PR-2 shows null in all four downstream columns, and PR-3 is absent because of its org.
        assertEquals(List.of("PR-1 PO-1 IN-1 RET-1 5", "PR-2 null null null null"), rows);
    }
}
