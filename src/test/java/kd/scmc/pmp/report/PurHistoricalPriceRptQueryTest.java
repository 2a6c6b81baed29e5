/*
 * Opens the report pur_historicalpricerpt through ReportView as user 7, who has no current org and
 * is allowed the one saved org on this report in view type 02. The first test checks the filter
 * defaults, the disabled operator field and the three refusal tips. The second builds purchase
 * orders whose per-unit prices differ and checks the compare code given to each line.
 */
package kd.scmc.pmp.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.stub.ReportView;
import kd.bos.stub.Store;
import testkit.Data;

class PurHistoricalPriceRptQueryTest {
    private static final String REPORT = "pur_historicalpricerpt";
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = Data.save("bos_org");
        Data.login(7L, 0L, REPORT, "02", org);
    }

    @Test
    void theFilterDefaultsTheOrgAndLastMonthAndRefusesAnOperatorWithoutGroupAYearTooLongAndNoPriceSource() {
        ReportView report = ReportView.open(REPORT);
        // The org field defaults to the only org the user is allowed.
        assertEquals(org.getPkValue(), ((DynamicObject) report.getModel().getValue("orgfield")).getPkValue());
        // Both dates are cut to the day, so time passing between the default and the assert cannot
        // fail the check.
        assertEquals(DateUtils.truncate(DateUtils.addMonths(new Date(), -1), Calendar.DATE),
                DateUtils.truncate((Date) report.getModel().getValue("startdate"), Calendar.DATE));
        assertEquals(TimeServiceHelper.today(), report.getModel().getValue("enddate"));
        // With no purchase group chosen, the operator field is disabled and its F7 gives null.
        assertFalse(report.isEnabled("operatorfield", 0));
        assertNull(report.f7("operatorfield", 0));

        // 2023-01-01 to 2024-06-01 spans more than a year; the second query, within a year, is
        // still refused because no price source has been picked, and the tips from both queries
        // are collected in order.
        report.set("startdate", "2023-01-01");
        report.set("enddate", "2024-06-01");
        assertNull(report.query());
        report.set("enddate", "2023-06-01");
        assertNull(report.query());
        assertEquals(List.of("请先选择采购组。", "所选的日期范围超过一年，请重新选择。", "请先选择价格来源单据。"), report.notices("tip"));
    }

    @Test
    void eachOrderLineGetsTheCodeOfItsPriceAgainstTheMaterialsHighLowAndAverage() {
        DynamicObject material = Data.save("bd_materialpurchaseinfo", "masterid", Data.save("bd_material"));
        Date day = Data.day("2024-05-01");
        // (curamountandtax, baseqty): 10, 12, 11, 11.5 against high 12, low 10, average 11.125; then no quantity, no amount
        String[][] lines = {{"1000", "100"}, {"1200", "100"}, {"1100", "100"}, {"1150", "100"}, {"900", "0"}, {"0", "100"}};
        for (int i = 0; i < lines.length; i++) {
            // Orders are dated on consecutive days in status C, so their order by biztime follows
            // i.
            DynamicObject bill = Data.make("pm_purorderbill", "billno", "PO-" + (i + 1), "billstatus", "C", "org", org,
                    "biztime", DateUtils.addDays(day, i));
            BigDecimal amount = new BigDecimal(lines[i][0]);
            BigDecimal qty = new BigDecimal(lines[i][1]);
            Data.save(Data.row(bill, "billentry", "material", material, "qty", qty, "baseqty", qty, "amountandtax", amount,
                    "curamountandtax", amount, "priceandtax", BigDecimal.ONE).getParent());
        }
        ReportView report = ReportView.open(REPORT);
        report.set("startdate", day);
        report.set("enddate", DateUtils.addDays(day, 10));
        // Picking pm_purorderbill as the price source removes the last refusal seen in the first
        // test.
        report.pick("pricesourceentityfield", 0, Data.id(Data.save("bos_entityobject", "number", "pm_purorderbill")));

        assertEquals(List.of("PO-4 D", "PO-3 E", "PO-2 A", "PO-1 B"), Data.rows(report.query(), "billno", "compare"));
    }
}
