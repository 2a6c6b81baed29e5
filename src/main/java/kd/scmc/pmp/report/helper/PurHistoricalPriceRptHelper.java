package kd.scmc.pmp.report.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.scmc.pm.report.helper.PurRptHelper;
import kd.scmc.pmp.business.helper.OperGrpHelper;

/** Filters, select fields and checks of the historical purchase price report (PurHistoricalPriceRptQuery). */
public class PurHistoricalPriceRptHelper {
	/** The ids of the operator groups the org may use. */
	public static List<Long> getOperatorGroupByOrg(long orgId) {
		return OperGrpHelper.getOperatorGroupByOrg(orgId);
	}

	/** Whether the end lies within twelve months of the start. */
	public static boolean getTimeRange(Date start, Date end) {
		return !end.after(DateUtils.addYears(start, 1));
	}

	/**
	 * Filters of the purchase orders from the filter form: the org, the business dates given (whole days), the
	 * chosen materials (else lines with a material), departments, operator groups, operators, business types and
	 * suppliers. A mutable list.
	 */
	public static List<QFilter> getFilters(FilterInfo filter) {
		List<QFilter> filters = new ArrayList<>();
		DynamicObject org = filter.getDynamicObject("orgfield");
		if (org != null) {
			filters.add(new QFilter("org", "=", org.getPkValue()));
		}
		PurRptHelper.addBizTimeRange(filters, filter.getDate("startdate"), filter.getDate("enddate"));
		if (!PurRptHelper.addIn(filters, "billentry.material.masterid", filter.getDynamicObjectCollection("materialfield"))) {
			filters.add(QFilter.isNotNull("billentry.material.masterid"));
		}
		PurRptHelper.addIn(filters, "dept", filter.getDynamicObjectCollection("deptfield"));
		PurRptHelper.addIn(filters, "operatorgroup", filter.getDynamicObjectCollection("operatorgroupfield"));
		PurRptHelper.addIn(filters, "operator", filter.getDynamicObjectCollection("operatorfield"));
		PurRptHelper.addIn(filters, "biztype", filter.getDynamicObjectCollection("biztypefield"));
		PurRptHelper.addIn(filters, "supplier", filter.getDynamicObjectCollection("supplierfield"));
		return filters;
	}

	/** pm_purorderbill, one row per order line; material, entryid and id are ids. */
	public static String getSelectField() {
		return "billentry.material.masterid as material, billentry.material.masterid.modelnum as modelnum,"
				+ " billentry.auxpty as auxpty, org, supplier, dept, operatorgroup, operator, biztime, billno,"
				+ " billentry.seq as rowseq, currency, exchangerate, settlecurrency, billentry.unit as unit,"
				+ " billentry.qty as qty, billentry.priceandtax as priceandtax, billentry.discounttype as discounttype,"
				+ " billentry.discountrate as discountrate, billentry.amountandtax as amountandtax,"
				+ " billentry.curamountandtax as curamountandtax, billentry.baseqty as baseqty, billentry.id as entryid, id";
	}
}
