/*
 * Runs pmp_purhistoricalpricerpt through ReportRunner over five purchase orders in one org, one
 * order per day at 100 units each, with the fifth marked virtual. The first test checks the
 * compare code of each line. The second test removes compare from the key columns in a copy of the
 * report metadata and checks that the rows then come back without the transform.
 */
package kd.scmc.pmp.report.pureshistoricalprice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;
import kd.bplat.scmc.report.core.ReportRunner;
import testkit.Data;

class PurHistoricalPriceReportTest {
    private static final String REPORT = "pmp_purhistoricalpricerpt";
    private Map<String, Object> filter;

    @BeforeEach
    void setUp() {
        Store.clear();
        DynamicObject org = Data.save("bos_org");
        DynamicObject material = Data.save("bd_materialpurchaseinfo", "masterid", Data.save("bd_material"));
        Date day = Data.day("2024-05-01");
        String[] amounts = {"1000", "1200", "1100", "1150", "2000"};
        for (int i = 0; i < amounts.length; i++) {
            BigDecimal amount = new BigDecimal(amounts[i]);
            BigDecimal qty = new BigDecimal("100");
            DynamicObject bill = Data.make("pm_purorderbill", "billno", "PO-" + (i + 1), "billstatus", "C", "org", org,
                    "biztime", DateUtils.addDays(day, i), "isvirtualbill", i == 4);
            Data.row(bill, "billentry", "material", material, "qty", qty, "baseqty", qty, "amountandtax", amount,
                    "curamountandtax", amount);
            Data.save(bill);
        }
        // The end date is PO-5's own biztime, so leaving PO-5 out depends on its virtual flag.
        filter = Map.of("orgfield", List.of(org), "startdate", day, "enddate", DateUtils.addDays(day, 4));
    }

    @Test
    void eachOrderLineGetsTheCodeOfItsPriceAgainstHighLowAndAverage() {
        DataSet rows = ReportRunner.run(REPORT, filter).rows();
        // 10, 12, 11, 11.5 against high 12, low 10, average 11.125; the virtual order at 20 is left out
        assertEquals(List.of("PO-4 D", "PO-3 E", "PO-2 A", "PO-1 B"), Data.rows(rows, "billno", "compare"));
    }

    @Test
    void aConfigurationLackingAColumnTheTransformNeedsGivesTheDataUnchanged() {
        // Parsing the JSON text gives a separate object, so removing the key column changes only
        // this copy.
        JSONObject report = JSON.parseObject(Meta.raw(REPORT).toJSONString());
        report.getJSONObject("scmcreport").getJSONArray("keycols").remove("compare");
        // The changed configuration is run with the query parameters built from the unchanged
        // report name and the same filter.
        DataSet rows = ReportRunner.run(report, ReportRunner.queryParam(REPORT, filter)).rows();
        // Without compare, rows keep billno order, not newest first, and historyprice stays null;
        // PO-5 is still absent.
        assertEquals(List.of("PO-1 null", "PO-2 null", "PO-3 null", "PO-4 null"), Data.rows(rows, "billno", "historyprice"));
    }
}
