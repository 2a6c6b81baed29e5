/*
 * Tests importing pm_sourcelist bills with Forms.importData in "new" mode, where each input map
 * becomes either a saved bill or a cancel message in its Imported result. setUp logs in user 7
 * with org P1. It adds P2, enabled but granted only to user 8, and P3, disabled but granted to
 * user 7. It also adds two G1 groups in one standard, created by P2 and by P1, material M1 with
 * one box to 12 pcs, an existing list Old in P1, and supplier V1. row and dated build the input
 * maps from JSON text.
 */
package kd.scmc.pm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Forms;
import kd.bos.stub.Forms.Imported;
import kd.bos.stub.Store;
import testkit.Data;

class SourceListImportPluginTest {
    // The validator's own text, as written there.
    private static final String CATEGORY_ROWS_OVERLAP = "\u7b2c\u3010%1$s\u3011\u884c\u7c7b\u522b\u7f16\u7801\u4e0e\u7b2c\u3010%2$s\u3011\u884c\u6709\u6548\u671f\u91cd\u53e0\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002";
    private DynamicObject mine;
    private DynamicObject purchaseInfo;

    @BeforeEach
    void setUp() {
        Store.clear();
        mine = Data.save("bos_org", "number", "P1", "enable", "1");
        DynamicObject other = Data.save("bos_org", "number", "P2", "enable", "1");
        DynamicObject disabled = Data.save("bos_org", "number", "P3", "enable", "0");
        // Logs in user 7 with P1 as its org.
        Data.login(7L, 0L, null, "02", mine);
        // Because user 7 holds P3, P3's rejection comes from its status rather than from
        // permission.
        Data.save("perm_userorg", "user", 7L, "org", disabled);
        Data.save("perm_userorg", "user", 8L, "org", other);
        DynamicObject standard = Data.save("bd_materialgroupstandard", "number", "STD");
        Data.save("bd_materialgroup", "number", "G1", "standard", standard, "createorg", other);
        // The two groups share number G1; the import must resolve G1 to the one created by the
        // user's org, as checked below.
        Data.save("bd_materialgroup", "number", "G1", "standard", standard, "createorg", mine);
        DynamicObject pcs = Data.save("bd_measureunits", "number", "pcs");
        DynamicObject box = Data.save("bd_measureunits", "number", "box");
        DynamicObject master = Data.save("bd_material", "number", "M1", "baseunit", pcs);
        purchaseInfo = Data.save("bd_materialpurchaseinfo", "masterid", master, "purchaseunit", box);
        Data.save("bd_unitconv", "material", master, "fromunit", box, "tounit", pcs, "rate", new BigDecimal("12"));
        // Gives SL2 a name and org pair that already exists.
        Data.save("pm_sourcelist", "number", "OLD", "name", "Old", "org", mine);
        Data.save("bd_supplier", "number", "V1", "bizfunction", ",1,", "enable", "1", "status", "C", "createorg", mine);
    }

    /** A list of the supplier V1 with two category rows of G1, valid between the given days. */
    private static Map<String, Object> dated(String number, String from1, String to1, String from2, String to2) {
        // Each category row is type B, with group G1 looked up by number and its own validity
        // dates.
        String row = "{\"type\":\"B\",\"srctype\":\"A\",\"materialsort\":{\"importprop\":\"number\",\"number\":\"G1\"},"
                + "\"effectdate\":\"%s\",\"expirydate\":\"%s\"}";
        // The list's number also serves as its name, so dated lists never clash with Old.
        Map<String, Object> list = row(number, number, "P1", String.format(row, from1, to1) + "," + String.format(row, from2, to2));
        list.put("supplier", Map.of("importprop", "number", "number", "V1"));
        return list;
    }

    private static Map<String, Object> row(String number, String name, String org, String entries) {
        // name is a localized map and org is looked up by number; entries is pasted in as the body
        // of the entry array, so an empty string gives a list without rows.
        return JSON.parseObject(String.format("{\"number\":\"%s\",\"name\":{\"zh_CN\":\"%s\"},"
                + "\"org\":{\"importprop\":\"number\",\"number\":\"%s\"},\"entryentity\":[%s]}", number, name, org, entries));
    }

    @Test
    void importAcceptsPermittedEnabledOrgsWithNewNamesAndCompletesTheBill() {
        List<Map<String, Object>> rows = new ArrayList<>();
        // The material row gives maxbillqty 2 in box, which converts to 2 × 12 = 24 pcs.
        rows.add(row("SL1", "New", "P1", "{\"type\":\"B\",\"materialsort\":{\"importprop\":\"number\",\"number\":\"G1\"}},"
                + "{\"type\":\"A\",\"material\":{\"id\":" + purchaseInfo.getPkValue() + "},\"maxbillqty\":2}"));
        rows.add(row("SL2", "Old", "P1", ""));
        rows.add(row("SL3", "New", "P2", ""));
        rows.add(row("SL4", "New", "P3", ""));
        // SL5's ranges touch but do not overlap, so both rows are kept; SL6's second range starts
        // in June 2025 inside the first, so that list is refused.
        rows.add(dated("SL5", "2024-01-01", "2024-06-30", "2024-07-01", "2024-12-31"));
        rows.add(dated("SL6", "2025-01-01", "2025-06-30", "2025-06-01", "2025-12-31"));
        List<Imported> result = Forms.importData("pm_sourcelist", rows, JSON.parseObject("{\"importtype\":\"new\"}"));

        assertNull(result.get(0).cancelMessage());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(result.get(0).bill().getPkValue(), "pm_sourcelist");
        assertEquals("1", bill.getString("billcretype"));
        assertEquals(mine.getPkValue(), bill.get("org_id"));
        DynamicObject sortRow = bill.getDynamicObjectCollection("entryentity").get(0);
        // The group on the saved row is the G1 created by P1, not the one created by P2.
        assertEquals(mine.getPkValue(), sortRow.getDynamicObject("materialsort").get("createorg_id"));
        DynamicObject materialRow = bill.getDynamicObjectCollection("entryentity").get(1);
        assertEquals("pcs", materialRow.getDynamicObject("baseunit").getString("number"));
        assertEquals("box", materialRow.getDynamicObject("purchaseunit").getString("number"));
        assertEquals(0, new BigDecimal("24").compareTo(materialRow.getBigDecimal("maxbillbaseqty")));

        assertEquals("编码【SL2】：“名称”、“采购组织” 的组合值重复，请至少修改一项。", result.get(1).cancelMessage());
        assertEquals("采购组织【P2】不在用户权限范围内", result.get(2).cancelMessage());
        assertEquals("编码【P3】不是可用状态的采购组织", result.get(3).cancelMessage());
        assertEquals(2, BusinessDataServiceHelper.loadSingle(result.get(4).bill().getPkValue(), "pm_sourcelist")
                .getDynamicObjectCollection("entryentity").size());
        assertNull(result.get(5).bill());
        // Row 2 is reported against row 1, both counted from 1.
        assertEquals(String.format(CATEGORY_ROWS_OVERLAP, 2, 1), result.get(5).cancelMessage());
        // Only OLD, SL1 and SL5 are stored.
        assertEquals(3, BusinessDataServiceHelper.load("pm_sourcelist", "id", new QFilter[0]).length);
    }

    @Test
    void anOrgGivenByItsIdIsCheckedAsOneGivenByNumber() {
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Object> orgs = new ArrayList<>();
        String[][] given = {{"SL1", "Old", "P1"}, {"SL2", "New", "P2"}, {"SL3", "New", "P3"}, {"SL4", "New", "P1"}};
        for (String[] g : given) {
            Map<String, Object> row = row(g[0], g[1], g[2], "");
            // The input map then names the org by its key with importprop id instead of by number.
            orgs.add(BusinessDataServiceHelper.loadSingle("bos_org", "id", new QFilter[] {new QFilter("number", "=", g[2])}).getPkValue());
            row.put("org", Map.of("importprop", "id", "id", orgs.get(orgs.size() - 1)));
            rows.add(row);
        }
        List<Imported> result = Forms.importData("pm_sourcelist", rows, JSON.parseObject("{\"importtype\":\"new\"}"));

        assertEquals("编码【SL1】：“名称”、“采购组织” 的组合值重复，请至少修改一项。", result.get(0).cancelMessage());
        // For an org given by id, the permission message shows the id where the number case shows
        // the number, while the status message for P3 still shows the number.
        assertEquals("采购组织【" + orgs.get(1) + "】不在用户权限范围内", result.get(1).cancelMessage());
        assertEquals("编码【P3】不是可用状态的采购组织", result.get(2).cancelMessage());
        assertNull(result.get(3).cancelMessage());
        assertEquals(mine.getPkValue(), result.get(3).bill().get("org_id"));
    }
}
