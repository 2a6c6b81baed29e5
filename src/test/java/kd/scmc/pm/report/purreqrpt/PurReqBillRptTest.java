/*
 * Tests the requirement apply report pm_purreqrpt through a stubbed report view, under a login
 * given two orgs of which only org becomes the default. The first test covers the filter: the
 * default org list and date, pick lists limited to base data created by a chosen org, and refused
 * queries without an org or date. The second test saves bills that each miss one header filter,
 * each with lines that miss one line filter. It expects the single fully matching line and exactly
 * two captioned columns.
 */
package kd.scmc.pm.report.purreqrpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.stub.ReportView;
import kd.bos.stub.Store;
import testkit.Data;

class PurReqBillRptTest {
    private static final String REPORT = "pm_purreqrpt";
    private DynamicObject org;
    private DynamicObject other;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = Data.save("bos_org");
        other = Data.save("bos_org");
        Data.login(7L, Data.id(org), REPORT, "01", other, org);
    }

    @Test
    void theFilterDefaultsOrgAndTodayScopesItsPickListsToTheOrgsAndRefusesAQueryWithoutOrgOrDate() {
        ReportView report = ReportView.open(REPORT);
        DynamicObjectCollection orgs = (DynamicObjectCollection) report.getModel().getValue("orgfield");
        // orgfield is a multi-select collection whose rows hold the org ids under fbasedataid_id;
        // only org appears, though other was also given to the login.
        assertEquals(List.of(org.getPkValue()), orgs.stream().map(r -> r.get("fbasedataid_id")).toList());
        assertEquals(DateUtils.truncate(new Date(), Calendar.DATE), report.getModel().getValue("startdatefield"));
        for (String[] field : new String[][] {{"reqdeptfield", "bos_adminorg"}, {"materialfield", "bd_material"},
                {"projectfield", "bd_project"}}) {
            // For each of the three fields, a record created by org can be picked, while the same
            // kind created by other is refused with IllegalArgumentException.
            report.pick(field[0], 0, Data.id(Data.save(field[1], "createorg", org)));
            long foreign = Data.id(Data.save(field[1], "createorg", other));
            assertThrows(IllegalArgumentException.class, () -> report.pick(field[0], 0, foreign));
        }

        // Clearing the org empties the multi-select materialfield, closes the department pick list
        // and refuses the query. These steps yield the two org notices asserted at the end.
        report.set("orgfield", null);
        assertTrue(((DynamicObjectCollection) report.getModel().getValue("materialfield")).isEmpty());
        assertNull(report.f7("reqdeptfield", 0));
        assertNull(report.query());
        // With the org restored as a list, clearing the start date refuses the query on the date,
        // giving the third notice.
        report.set("orgfield", List.of(org));
        report.set("startdatefield", null);
        assertNull(report.query());
        assertEquals(List.of("请选择需求组织。", "请选择需求组织。", "请选择日期。"), report.notices("tip"));
    }

    @Test
    void theRowsAreTheLinesOfTheChosenOrgDeptApplicantMaterialDatesAndProjectWithCaptionedColumns() throws Exception {
        DynamicObject dept = Data.save("bos_adminorg");
        DynamicObject user = Data.save("bos_user");
        DynamicObject material = Data.save("bd_material", "name", "M1");
        DynamicObject project = Data.save("bd_project");
        DynamicObject auxpty = Data.save("bd_auxproperty", "name", "red");
        Date day = DateUtils.parseDate("2024-05-02 10:00", "yyyy-MM-dd HH:mm");
        // matching holds header values that every filter accepts. Each later entry of headers
        // overrides one of them, so RA-0 is the only bill whose header matches in all four.
        Object[] matching = {"org", org, "dept", dept, "bizuser", user, "biztime", day};
        Object[][] headers = {matching, {"org", other}, {"dept", Data.save("bos_adminorg")}, {"bizuser", Data.save("bos_user")},
            {"biztime", DateUtils.addDays(day, 1)}};
        // Each bill gets three lines: the first matches fully, the second has another material and
        // the third another project. So only line one of RA-0 should be returned.
        for (int i = 0; i < headers.length; i++) {
            DynamicObject bill = Data.fill(Data.make("pm_requirapplybill", "billno", "RA-" + i), matching);
            Data.fill(bill, headers[i]);
            Data.row(bill, "billentry", "materialmasterid", material, "project", project, "auxpty", auxpty, "qty", BigDecimal.ONE);
            Data.row(bill, "billentry", "materialmasterid", Data.save("bd_material"), "project", project, "qty", BigDecimal.ONE);
            Data.row(bill, "billentry", "materialmasterid", material, "project", Data.save("bd_project"), "qty", BigDecimal.ONE);
            Data.save(bill);
        }
        ReportView report = ReportView.open(REPORT);
        report.set("reqdeptfield", List.of(dept));
        report.set("applymanfield", List.of(user));
        report.set("materialfield", List.of(material));
        // The project filter takes a single record, while the department, applicant and material
        // filters take lists.
        report.set("projectfield", project);
        report.set("startdatefield", day);
        report.set("enddatefield", day);

        // material_ref_name and material_ref_auxpty.name are read through the line's material and
        // auxiliary property, giving M1 and red.
        assertEquals(List.of("RA-0 M1 red"), Data.rows(report.query(), "billno", "material_ref_name", "material_ref_auxpty.name"));
        List<String> captions = new ArrayList<>();
        for (AbstractReportColumn col : report.getColumns()) {
            ReportColumn c = (ReportColumn) col;
            // Only columns that have a caption are collected, so the assertion also proves that no
            // other column has one.
            if (c.getCaption() != null) {
                captions.add(c.getFieldKey() + " " + c.getCaption());
            }
        }
        assertEquals(List.of("material_ref_name 物料名称", "material_ref_auxpty.name 辅助属性"), captions);
    }
}
