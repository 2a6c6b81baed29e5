package kd.scmc.pm.report.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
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
		addIn(filters, "org", params.get("orgfield"));
		addIn(filters, "supplier", params.get("supplierfield"));
		addIn(filters, "billentry.material.masterid", params.get("materialfield"));
		Date startDate = (Date) params.get("startdatefield");
		if (startDate != null) {
			filters.add(new QFilter("biztime", ">=", DateUtils.truncate(startDate, Calendar.DATE)));
		}
		Date endDate = (Date) params.get("enddatefield");
		if (endDate != null) {
			filters.add(new QFilter("biztime", "<", DateUtils.addDays(DateUtils.truncate(endDate, Calendar.DATE), 1)));
		}
		return filters;
	}

	private static void addIn(List<QFilter> filters, String field, Object value) {
		DynamicObjectCollection objs = (DynamicObjectCollection) value;
		if (objs != null && !objs.isEmpty()) {
			filters.add(new QFilter(field, "in", objs.stream().map(DynamicObject::getPkValue).toArray()));
		}
	}
}
