/*
 * Tests the pm_sourcelist edit form: which suppliers a row may pick, the units and base quantities
 * filled for material rows, what changes when a row's type becomes B, and the checks on validity
 * dates. setUp builds M1 with base unit pcs, purchase unit box and one box to 12 pcs. It then
 * opens one new form that each test edits.
 */
package kd.scmc.pm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.FormModel;
import kd.bos.stub.FormView;
import kd.bos.stub.Forms;
import kd.bos.stub.Store;
import testkit.Data;

class SourceListPluginTest {
    private DynamicObject material;
    private FormView form;

    @BeforeEach
    void setUp() {
        Store.clear();
        DynamicObject pcs = Data.save("bd_measureunits", "number", "pcs");
        DynamicObject box = Data.save("bd_measureunits", "number", "box");
        DynamicObject master = Data.save("bd_material", "number", "M1", "baseunit", pcs);
        material = Data.save("bd_materialpurchaseinfo", "masterid", master, "purchaseunit", box);
        Data.save("bd_unitconv", "material", master, "fromunit", box, "tounit", pcs, "rate", new BigDecimal("12"));
        form = Forms.open("pm_sourcelist", null);
    }

    /** A new material row of the given material, valid between the dates. */
    private int row(String from, String to) {
        // Picking the material fills the row's units; setting the dates runs the row checks, so an
        // overlapping or reversed row comes back with its last date cleared.
        int row = form.getModel().createNewEntryRow("entryentity");
        form.pick("material", row, material.getPkValue());
        form.set("effectdate", from, row);
        form.set("expirydate", to, row);
        return row;
    }

    @Test
    void editingARowFiltersSuppliersFillsUnitsAndConvertsQuantities() {
        DynamicObject buyer = Data.save("bd_supplier", "number", "S1", "bizfunction", ",1,2,");
        DynamicObject deliverer = Data.save("bd_supplier", "number", "S2", "bizfunction", ",2,");
        form.pick("supplier", 0, buyer.getPkValue());
        // S2's business functions lack 1, so picking it is refused and the pick throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> form.pick("supplier", 0, deliverer.getPkValue()));

        FormModel model = form.getModel();
        DynamicObject other = Data.save("bd_materialpurchaseinfo", "masterid", material.get("masterid"),
                "purchaseunit", material.get("purchaseunit"));
        model.createNewEntryRow("entryentity");
        // Two purchase infos of the same master are picked at once, and every saved row still gets
        // base unit pcs and purchase unit box.
        form.pick("material", 0, material.getPkValue(), other.getPkValue());
        form.invoke("save");
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), "pm_sourcelist")
                .getDynamicObjectCollection("entryentity")) {
            assertEquals("pcs", row.getDynamicObject("baseunit").getString("number"));
            assertEquals("box", row.getDynamicObject("purchaseunit").getString("number"));
        }
        form.set("maxbillqty", 2, 0);
        form.set("minbillqty", 1, 0);
        // 2 box × 12 = 24 pcs and 1 box × 12 = 12 pcs.
        assertEquals(0, new BigDecimal("24").compareTo((BigDecimal) model.getValue("maxbillbaseqty", 0)));
        assertEquals(0, new BigDecimal("12").compareTo((BigDecimal) model.getValue("minbillbaseqty", 0)));

        // Turning row 0 into type B clears its units, zeroes its quantities and locks the min and
        // package fields.
        form.set("type", "B", 0);
        assertNull(model.getValue("purchaseunit", 0));
        assertNull(model.getValue("baseunit", 0));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("maxbillqty", 0)));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("maxbillbaseqty", 0)));
        assertFalse(form.isEnabled("minbillqty", 0));
        assertFalse(form.isEnabled("packagebatchqty", 0));
    }

    @Test
    void overlappingOrReversedValidityIsRefusedAndCleared() {
        row("2024-01-01", "2024-12-31");
        int overlapping = row("2024-06-01", "2025-06-30");
        // The second row's range, 2024-06-01 to 2025-06-30, overlaps row 1, counted from 1, and
        // the expiry date just set is cleared.
        assertEquals(List.of("当前输入的行与第1行有效期重叠，请重新输入。"), form.notices("tip"));
        assertNull(form.getModel().getValue("expirydate", overlapping));

        int reversed = row(null, "2023-01-31");
        // With expiry 2023-01-31, an effective date of 2023-03-01 is refused and cleared; the tip
        // is the second notice since the first remains.
        form.set("effectdate", "2023-03-01", reversed);
        assertEquals("生效日期要小于等于失效日期。", form.notices("tip").get(1));
        assertNull(form.getModel().getValue("effectdate", reversed));
    }
}
