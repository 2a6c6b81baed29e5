package kd.scmc.pm.report.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Filters of the purchase order tracking report on its purchase order block, from the filter values: the chosen
 * orgs, suppliers and materials, and the business dates from the start of the start date to the end of the end
 * date. A filter left empty adds no condition.
 */
public class PurOrderRptHelper {

	public static List<QFilter> getFilters(Map<String, Object> params) {
		List<QFilter> filters = new ArrayList<>();
		PurRptHelper.addIn(filters, "org", (DynamicObjectCollection) params.get("orgfield"));
		PurRptHelper.addIn(filters, "supplier", (DynamicObjectCollection) params.get("supplierfield"));
		PurRptHelper.addIn(filters, "billentry.material.masterid", (DynamicObjectCollection) params.get("materialfield"));
		PurRptHelper.addBizTimeRange(filters, (Date) params.get("startdatefield"), null);
		// The end stays "before the next day" rather than addBizTimeRange's "<= 23:59:59.999": a stored time with
		// sub-millisecond digits after 23:59:59.999 would fall out of that bound.
		Date endDate = (Date) params.get("enddatefield");
		if (endDate != null) {
			filters.add(new QFilter("biztime", "<", DateUtils.addDays(DateUtils.truncate(endDate, Calendar.DATE), 1)));
		}
		return filters;
	}
}
