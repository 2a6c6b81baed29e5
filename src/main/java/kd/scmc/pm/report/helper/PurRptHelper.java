package kd.scmc.pm.report.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.pm.utils.DateUtil;

/** Org defaults, org scopes and ids for the purchasing reports' filter forms and data handles. */
public class PurRptHelper {
	/** The current org when the user may use it, else the first permitted org; null when none is permitted. */
	public static Long getDefaultOrg(List<Long> permittedOrgs, long currentOrgId) {
		if (permittedOrgs == null || permittedOrgs.isEmpty()) {
			return null;
		}
		return permittedOrgs.contains(currentOrgId) ? currentOrgId : permittedOrgs.get(0);
	}

	/**
	 * The ids of the orgs chosen in a multi-select org field (its rows hold "fbasedataid"). withSubOrgs would add
	 * their sub orgs; no caller asks for them, so it is not supported.
	 */
	public static List<Long> getAllOrg(DynamicObjectCollection orgs, boolean withSubOrgs) {
		if (withSubOrgs) {
			throw new UnsupportedOperationException("sub orgs");
		}
		List<Long> ids = new ArrayList<>();
		for (DynamicObject row : orgs) {
			ids.add((Long) row.get("fbasedataid_id"));
		}
		return ids;
	}

	/** The base data of the entity that one of the orgs may use; null for no org. */
	public static QFilter getBaseDataFilter(String entity, List<Long> orgIds) {
		QFilter filter = null;
		for (Long orgId : orgIds) {
			QFilter one = BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
			filter = filter == null ? one : filter.or(one);
		}
		return filter;
	}

	/** biztime from the start of the start day to the end of the end day; a date not given adds nothing. */
	public static void addBizTimeRange(List<QFilter> filters, Date start, Date end) {
		if (start != null) {
			filters.add(new QFilter("biztime", ">=", DateUtil.getStartOrEndDate(start, false)));
		}
		if (end != null) {
			filters.add(new QFilter("biztime", "<=", DateUtil.getStartOrEndDate(end, true)));
		}
	}

	/** Adds field "in" the ids of the chosen objects; adds nothing and gives false when none is chosen. */
	public static boolean addIn(List<QFilter> filters, String field, DynamicObjectCollection objs) {
		if (objs == null || objs.isEmpty()) {
			return false;
		}
		return filters.add(new QFilter(field, "in", dynamicObjectCollectionToIdArray(objs)));
	}

	/** The ids of the chosen objects of a filter value, for an "in" filter. */
	public static Object[] dynamicObjectCollectionToIdArray(DynamicObjectCollection objs) {
		return objs.stream().map(DynamicObject::getPkValue).toArray();
	}
}
