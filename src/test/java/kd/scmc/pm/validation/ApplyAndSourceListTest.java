/*
 * Tests submit of pm_purapplybill and save of pm_sourcelist through Ops, comparing the message
 * texts each operation returns. Setup empties the Store and saves org O1 and supplier S1, whose
 * bizfunction is ",1," and whose createorg is O1. The source list cases start from a one-row list
 * that saves cleanly and change one value per case. The last test saves two lists with several bad
 * rows in one call. It shows that a failing bill or row does not stop the checks of the later rows
 * and bills, and that messages come in bill order, then row order.
 */
package kd.scmc.pm.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import testkit.Data;
import testkit.Ops;

/** Submit of a purchase apply bill, and save of a source list with its six import switches on. */
class ApplyAndSourceListTest {
    /**
     * One fixed instant serves as both effect and expiry date, so two rows with the same group and
     * these dates always have overlapping periods.
     */
    private static final Date DAY = new Date(1_700_000_000_000L);
    // The source list validator's own texts, as written there.
    private static final String CATEGORY_WITH_MATERIAL = "\u7b2c\u3010%1$s\u3011\u884c\u7c7b\u578b\u4e3a\u7c7b\u522b\uff0c\u4e0d\u80fd\u586b\u5199\u7269\u6599\u7f16\u7801\u3002";
    /**
     * The test fills the positions with the new list's row, the stored list's number and that
     * list's row.
     */
    private static final String CATEGORY_OVERLAP = "\u7b2c\u3010%1$s\u3011\u884c\u7c7b\u522b\u7f16\u7801\u4e0e\u7f16\u53f7\u4e3a%2$s\u7684\u8d27\u6e90\u6e05\u5355\u7684\u7b2c%3$s\u884c\u51b2\u7a81\uff0c\u8bf7\u4fee\u6539\u6709\u6548\u671f\u95f4\u6216\u7c7b\u522b\u7f16\u7801\u3002";
    private static final String OUT_OF_SCOPE = "%1$s\u3010%2$s\u3011\u4e0d\u5728\u8be5\u91c7\u8d2d\u7ec4\u7ec7\u7684\u4f7f\u7528\u8303\u56f4\u3002";
    private static final String BAD_TYPE = "\u7c7b\u578b\u3010%1$s\u3011\u4e0d\u662f\u6709\u6548\u7684\u7c7b\u578b\u503c\u3002";
    private static final String NO_CATEGORY = "\u7b2c\u3010%1$s\u3011\u884c\u7c7b\u578b\u4e3a\u7c7b\u522b\uff0c\u8bf7\u586b\u5199\u7c7b\u522b\u7f16\u7801\u3002";
    /**
     * The test fills the two positions with the two clashing row numbers, and expects one message
     * for each direction.
     */
    private static final String ROW_OVERLAP = "\u7b2c\u3010%1$s\u3011\u884c\u7c7b\u522b\u7f16\u7801\u4e0e\u7b2c\u3010%2$s\u3011\u884c\u6709\u6548\u671f\u91cd\u53e0\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002";
    private static final String VMI_SUPPLIER = "\u7b2c%1$s\u884cVMI\u4e3a\u662f\uff0c\u4f9b\u5e94\u5546\u7f16\u7801\u3010%2$s\u3011\u53efVMI\u4e0d\u4e3a\u662f\u3002";
    private DynamicObject org;
    private DynamicObject supplier;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = Data.save("bos_org", "number", "O1");
        // S1 is created by O1, which puts it inside O1's scope for the source list checks.
        supplier = supplier("S1", ",1,", "createorg", org);
    }

    /**
     * Saves an enabled, status C supplier with the given bizfunction string. The kv pairs are
     * applied after these defaults, so they can add fields or override them.
     */
    private static DynamicObject supplier(String number, String functions, Object... kv) {
        return Data.save(Data.fill(Data.make("bd_supplier", "number", number, "bizfunction", functions, "enable", "1",
                "status", "C"), kv));
    }

    /**
     * Submits a new status A apply bill with one line for the supplier and returns the messages;
     * bizType may be null, meaning no business type.
     */
    private static List<String> submitApply(DynamicObject supplier, DynamicObject bizType) {
        DynamicObject bill = Data.make("pm_purapplybill", "billno", "PA1", "billstatus", "A", "biztype", bizType);
        Data.row(bill, "billentry", "supplier", supplier);
        return Ops.messagesOf("submit", "pm_purapplybill", bill);
    }

    @Test
    void applyLinesNeedPurchasingAndVmiSuppliers() {
        DynamicObject vmi = Data.save("bd_biztype", "bizcategory", "VMI");
        // S2's ",2,3," has no 1 and is refused for lacking the purchase function. S1 has 1 but no
        // enablevmi, which the VMI business type requires. S3's ",2,1," contains 1 and it has
        // enablevmi, so it passes both checks.
        assertEquals(List.of("物料明细第1行，供应商“S2”没有采购职能，不允许引入。"), submitApply(supplier("S2", ",2,3,"), null));
        assertEquals(List.of("物料明细第1行，业务类型领域为VMI，供应商“S1”可VMI不为是。"), submitApply(supplier, vmi));
        assertEquals(List.of(), submitApply(supplier("S3", ",2,1,", "enablevmi", true), vmi));
    }

    /**
     * Builds an unsaved, status A, enabled list for org and the supplier. Its one row has type B,
     * srctype A and runs from DAY to DAY; rowValues then overwrite fields of that row.
     */
    private DynamicObject sourceList(String number, DynamicObject supplier, Object... rowValues) {
        DynamicObject list = Data.make("pm_sourcelist", "number", number, "status", "A", "enable", "1", "org", org,
                "supplier", supplier);
        Data.row(list, "entryentity", "type", "B", "srctype", "A", "effectdate", DAY, "expirydate", DAY);
        Data.fill(list.getDynamicObjectCollection("entryentity").get(0), rowValues);
        return list;
    }

    @Test
    void importedSourceListRows() {
        DynamicObject group = Data.save("bd_materialgroup", "number", "G1", "enable", "1");
        // A type B row with a material group and no material is the case that saves with no
        // message.
        DynamicObject clean = sourceList("SL1", supplier, "materialsort", group);
        OperationResult result = Ops.run("save", "pm_sourcelist", clean);
        assertEquals(List.of(), Ops.messages(result));
        // The save also reports the list's own pk among its successful ids.
        assertEquals(List.of(clean.getPkValue()), result.getSuccessPkIds());

        DynamicObject material = Data.save("bd_materialpurchaseinfo", "number", "M1");
        // Adding a material to a type B row that has a group is refused at row 1.
        assertEquals(List.of(String.format(CATEGORY_WITH_MATERIAL, 1)),
                Ops.messagesOf("save", "pm_sourcelist", sourceList("SL2", supplier, "materialsort", group, "material", material)));

        // SL1 is saved again with status C. After that, a new SL3 with the same group and dates
        // clashes with row 1 of SL1.
        clean.set("status", "C");
        Data.save(clean);
        assertEquals(List.of(String.format(CATEGORY_OVERLAP, 1, "SL1", 1)),
                Ops.messagesOf("save", "pm_sourcelist", sourceList("SL3", supplier, "materialsort", group)));
    }

    @Test
    void theSupplierMustBeInTheOrgsScope() {
        DynamicObject otherOrg = Data.save("bos_org", "number", "O2");
        // S2 is created by O2 and has no use org rows, so it is outside O1's scope.
        DynamicObject outside = supplier("S2", ",1,", "createorg", otherOrg);
        DynamicObject group = Data.save("bd_materialgroup", "enable", "1");
        DynamicObject list = sourceList("SL1", outside, "materialsort", group);
        OperationResult result = Ops.run("save", "pm_sourcelist", list);
        assertFalse(result.isSuccess());
        // The scope failure is the only error reported for this list.
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertEquals(String.format(OUT_OF_SCOPE, "\u4f9b\u5e94\u5546", "S2"), Ops.messages(result).get(0));

        // S3 is also created by O2, but with O1 added as a useorg row it counts as within scope
        // and the save passes.
        DynamicObject assigned = supplier("S3", ",1,", "createorg", otherOrg);
        Data.row(assigned, "useorg", "fbasedataid", org);
        Data.save(assigned);
        assertEquals(List.of(), Ops.messagesOf("save", "pm_sourcelist", sourceList("SL2", assigned, "materialsort", group)));
    }

    @Test
    void aFailingBillOrRowLeavesTheLaterRowsAndBillsChecked() {
        DynamicObject group = Data.save("bd_materialgroup", "enable", "1");
        DynamicObject outside = supplier("S2", ",1,", "createorg", Data.save("bos_org", "number", "O2"));
        // Row 1 carries the invalid type X.
        DynamicObject list = sourceList("SL2", supplier, "type", "X");
        // Row 2 is type B with no material group.
        Data.row(list, "entryentity", "type", "B", "srctype", "A", "effectdate", DAY, "expirydate", DAY);
        // Rows 3 and 4 share a group and DAY dates, so each reports an overlap with the other.
        for (int i = 0; i < 2; i++) {
            Data.row(list, "entryentity", "type", "B", "srctype", "A", "materialsort", group, "effectdate", DAY,
                    "expirydate", DAY);
        }
        // Row 5 is VMI while S1 has no enablevmi; it sets no dates, and no overlap is expected for
        // it.
        Data.row(list, "entryentity", "type", "B", "srctype", "A", "materialsort", group, "isvmi", true);
        // Row 6 has both a group and a material.
        Data.row(list, "entryentity", "type", "B", "srctype", "A", "materialsort", group, "material",
                Data.save("bd_materialpurchaseinfo", "number", "M1"));
        // SL1 is saved first and fails only on its supplier's scope, so its message precedes those
        // of SL2's rows 1 to 6.
        OperationResult result = Ops.run("save", "pm_sourcelist", sourceList("SL1", outside, "materialsort", group), list);
        assertEquals(List.of(String.format(OUT_OF_SCOPE, "\u4f9b\u5e94\u5546", "S2"), String.format(BAD_TYPE, "X"),
                String.format(NO_CATEGORY, 2), String.format(ROW_OVERLAP, 3, 4), String.format(ROW_OVERLAP, 4, 3),
                String.format(VMI_SUPPLIER, 5, "S1"), String.format(CATEGORY_WITH_MATERIAL, 6)), Ops.messages(result));
    }
}
