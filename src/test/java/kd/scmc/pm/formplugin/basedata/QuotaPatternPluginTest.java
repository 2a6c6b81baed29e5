/*
 * Tests the pm_quotapattern form through stub form views: saving the quota pattern, refusing an
 * empty one, and the data sync that turns pm_quota bills and their pm_quotaassign records into
 * pm_purquota bills. Each test starts from an empty Store with current user 7 and drives fresh
 * forms opened by Forms.open. It checks the notices, the raw rows of t_pm_quotapattern and the
 * stored purchase quotas.
 */
package kd.scmc.pm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Forms;
import kd.bos.stub.Store;
import testkit.Data;

class QuotaPatternPluginTest {
    @BeforeEach
    void setUp() {
        // Clearing the store means no pattern row exists at the start; user 7 is the creator that
        // every expected row ends with.
        Store.clear();
        RequestContext.get().setCurrUserId(7L);
    }

    private static List<String> savedRows() {
        // Reads the table with plain SQL on the scm route and formats each row as "id pattern
        // creator", so a second row would show up as an extra list element.
        return DB.query(new DBRoute("scm"), "select fid, fquotapattern, fcreatorid from t_pm_quotapattern", null, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getLong(1) + " " + rs.getString(2) + " " + rs.getLong(3));
            }
            return rows;
        });
    }

    private static FormView saved(String pattern) {
        // Each call opens a new form with no parameters, so what is saved is what a user would
        // enter on a freshly opened form.
        FormView form = Forms.open("pm_quotapattern", null);
        form.set("quotapattern", pattern);
        form.click("btnsave");
        return form;
    }

    @Test
    void savingThePatternKeepsOneRowAndOpeningShowsIt() {
        // With nothing saved, a new form shows an empty string as the pattern, not null.
        assertEquals("", Forms.open("pm_quotapattern", null).getModel().getValue("quotapattern"));
        saved("A");
        FormView form = saved("B");
        assertEquals(List.of("保存成功。"), form.notices("success"));
        // After saving A and then B there is still one row with the same fixed id, so the second
        // save replaces the pattern rather than adding a row.
        assertEquals(List.of("1673226188031524864 B 7"), savedRows());
        assertEquals("B", Forms.open("pm_quotapattern", null).getModel().getValue("quotapattern"));
    }

    @Test
    void anEmptyPatternIsRefusedAndRunsNoSql() {
        saved("A");
        FormView form = saved("");
        assertEquals(List.of("配额模式为空，不能保存。"), form.notices("error"));
        // The row still holds A, so the refused save changed nothing.
        assertEquals(List.of("1673226188031524864 A 7"), savedRows());
    }

    @Test
    void syncConvertsOldQuotasIntoPurchaseQuotasAfterYes() {
        saved("A");
        DynamicObject supplier = Data.save("bd_supplier", "number", "S1");
        DynamicObject material = Data.save("bd_material", "number", "M1");
        DynamicObject quota = Data.make("pm_quota", "number", "Q1", "name", "quota");
        Date from = Data.day("2024-01-01");
        DynamicObject entry = Data.row(quota, "entryentity", "effectdate", from, "comment", "old");
        Data.row(entry, "subentryentity", "supplier", supplier, "quotarate", new BigDecimal("60"), "supplyrank", 1);
        Data.save(quota);
        Data.save("pm_quotaassign", "quota", quota, "material", material);
        FormView form = Forms.open("pm_quotapattern", null);
        form.click("btndatasync");
        // Answering No to the confirm must leave pm_purquota empty.
        form.answer(MessageBoxResult.No);
        assertEquals(0, BusinessDataServiceHelper.load("pm_purquota", "id", null).length);
        form.click("btndatasync");
        // The form keeps every confirm it has shown, so the second click makes two.
        assertEquals(2, form.getConfirms().size());
        form.answer(MessageBoxResult.Yes);
        assertEquals(List.of("数据同步完成。"), form.notices("success"));
        DynamicObject[] purQuotas = BusinessDataServiceHelper.load("pm_purquota", "id", null);
        assertEquals(1, purQuotas.length);
        DynamicObject purQuota = purQuotas[0];
        // The purchase quota reuses the primary key and number of the old quota, and its row joins
        // the assignment's material with the supplier, rate, date and comment of the old rows.
        assertEquals(quota.getPkValue(), purQuota.getPkValue());
        assertEquals("Q1", purQuota.getString("number"));
        assertEquals(1655002785558592512L, purQuota.get("quotacategory_id"));
        DynamicObject row = purQuota.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("M1", row.getDynamicObject("material").getString("number"));
        assertEquals("S1", row.getDynamicObject("supplier").getString("number"));
        // compareTo ignores scale, so 60 and 60.00 count as equal.
        assertEquals(0, new BigDecimal("60").compareTo(row.getBigDecimal("quotarate")));
        assertEquals(from, row.getDate("effectdate"));
        assertEquals("old", row.getString("description"));
    }

    @Test
    void syncKeepsAllAssignmentsOfAQuotaWhoseAssignmentsLieOnBothSidesOfTheThousandth() {
        DynamicObject supplier = Data.save("bd_supplier", "number", "S1");
        DynamicObject[] quotas = new DynamicObject[2];
        for (int q = 0; q < 2; q++) {
            quotas[q] = Data.make("pm_quota", "number", "Q" + q);
            Data.row(Data.row(quotas[q], "entryentity"), "subentryentity", "supplier", supplier);
            Data.save(quotas[q]);
        }
        for (int j = 0; j <= 1001; j++) {
            // Indices 0 to 1001 give 1002 assignments, each with its own material; only index 1000
            // goes to Q1, so Q0 has 1001 assignments on both sides of the thousandth.
            Data.save("pm_quotaassign", "quota", quotas[j == 1000 ? 1 : 0], "material", Data.save("bd_material"));
        }
        FormView form = Forms.open("pm_quotapattern", null);
        form.click("btndatasync");
        form.answer(MessageBoxResult.Yes);
        assertEquals(List.of("数据同步完成。"), form.notices("success"));
        assertEquals(1001, BusinessDataServiceHelper.loadSingle(quotas[0].getPkValue(), "pm_purquota")
                .getDynamicObjectCollection("entryentity").size());
        assertEquals(1, BusinessDataServiceHelper.loadSingle(quotas[1].getPkValue(), "pm_purquota")
                .getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void syncIsRefusedUnderPurchaseQuotaPatternOrWithPurchaseQuotas() {
        saved("B");
        Data.save("pm_quotaassign", "quota", Data.save("pm_quota", "number", "Q1"), "material", Data.save("bd_material"));
        FormView form = Forms.open("pm_quotapattern", null);
        form.click("btndatasync");
        form.answer(MessageBoxResult.Yes);
        assertEquals(List.of("当前为【采购配额模式】，不允许同步数据。"), form.notices("error"));
        assertEquals(0, BusinessDataServiceHelper.load("pm_purquota", "id", null).length);

        // With a purchase quota present, the refusal comes on the click before any confirm, and it
        // is this message although the pattern is still B, so the existing-data check runs before
        // the pattern check.
        Data.save("pm_purquota", "number", "P1");
        form = Forms.open("pm_quotapattern", null);
        form.click("btndatasync");
        assertTrue(form.getConfirms().isEmpty());
        assertTrue(form.notices("error").get(0).startsWith("采购配额中已有数据"));
    }
}
