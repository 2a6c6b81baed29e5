/*
 * Runs the purchase order query report pm_purorderqueryrpt through ReportRunner for one org and a
 * one-day range, then checks its rows and columns. Orders saved for a second org or for the next
 * day must be dropped by the filter. The rows must list every order line with its sequence, each
 * followed by its order's sum row, and the billno column must be a hyperlink.
 */
package kd.scmc.pm.report.purorderquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportColumn;
import kd.bos.stub.Store;
import kd.bplat.scmc.report.core.ReportRunner;
import testkit.Data;

class PurOrderBillRptTest {
    @BeforeEach
    void setUp() {
        Store.clear();
    }

    /**
     * Saves a status C order with one billentry row per quantity string, all for the same material
     * and date.
     */
    private static void order(String billno, DynamicObject org, Date biztime, DynamicObject material, String... qtys) {
        DynamicObject bill = Data.make("pm_purorderbill", "billno", billno, "billstatus", "C", "org", org, "biztime", biztime);
        for (String qty : qtys) {
            Data.row(bill, "billentry", "material", material, "qty", new BigDecimal(qty));
        }
        Data.save(bill);
    }

    @Test
    void everyLineIsItsOwnRowSortedWithEachSumRowAfterItsOrder() throws Exception {
        DynamicObject org = Data.save("bos_org");
        DynamicObject material = Data.save("bd_materialpurchaseinfo", "masterid", Data.save("bd_material"));
        Date day = DateUtils.parseDate("2024-05-02 10:00", "yyyy-MM-dd HH:mm");
        order("PO-1", org, day, material, "5");
        order("PO-2", org, day, material, "2", "3");
        // PO-3 has another org and PO-4 is dated a day later, so only PO-1 and PO-2 pass the
        // filter.
        order("PO-3", Data.save("bos_org"), day, material, "7");
        order("PO-4", org, DateUtils.addDays(day, 1), material, "9");

        // Start and end date are the same instant; the expected rows show that orders at 10:00 of
        // that day are included.
        ReportRunner.Result result = ReportRunner.run("pm_purorderqueryrpt",
                Map.of("orgfield", List.of(org), "startdatefield", day, "enddatefield", day));

        List<String> rows = new ArrayList<>();
        for (Row row : result.rows()) {
            rows.add(row.get("billno") + "/" + row.get("rowseq") + "/" + row.get("summarytype") + "/"
                    + row.getBigDecimal("qty").stripTrailingZeros().toPlainString());
        }
        // Detail rows carry summarytype 0 and their rowseq. Each order's sum row follows with a
        // null rowseq, summarytype 1 and the summed qty, for example 2 + 3 = 5 for PO-2. PO-2
        // comes before PO-1 in the result.
        assertEquals(List.of("PO-2/1/0/2", "PO-2/2/0/3", "PO-2/null/1/5", "PO-1/1/0/5", "PO-1/null/1/5"), rows);
        assertTrue(result.columns().stream().anyMatch(c -> "billno".equals(((ReportColumn) c).getFieldKey())
                && ((ReportColumn) c).isHyperlink()));
    }
}
