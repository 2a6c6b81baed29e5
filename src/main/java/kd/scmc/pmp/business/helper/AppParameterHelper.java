package kd.scmc.pmp.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Parameters of the purchasing app (pm) per org. They are stored as pm_appparameter rows: org (bos_org), key and
 * value.
 */
public class AppParameterHelper {
	/** The value of the org's pm parameter, or null when it is not set. */
	public static Object getPmAppParameter(long orgId, String key) {
		QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("key", "=", key));
		DynamicObject row = QueryServiceHelper.queryOne("pm_appparameter", "value", filter.toArray());
		return row == null ? null : row.get("value");
	}
}
