package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * Requirement summary schemes and paths. A scheme (pm_reqsumscheme: enable, isdefault, entry entryentity with the
 * sumcode of each field it groups by) says how requirement lines are summed. A path (pm_reqpathsettings, see
 * ReqSumPathHelper) names its summary org (org) and the requiring orgs whose lines it sums (reqorg).
 */
public class ReqSumSchemeHelper {

	/** The id of the enabled default scheme; 0 when there is none. */
	public static Long getDefaultRequireSumScheme() {
		QFilter filter = new QFilter("enable", "=", true).and(new QFilter("isdefault", "=", true));
		DynamicObject scheme = QueryServiceHelper.queryOne("pm_reqsumscheme", "id", filter.toArray());
		return scheme == null ? 0L : scheme.getLong("id");
	}

	/** Whether an enabled convert rule from requirement apply bills to requirement apply bills exists. */
	public static boolean judgeReqToReqBotpRule() {
		return ConvertMetaServiceHelper.loadRules("pm_requirapplybill", "pm_requirapplybill").stream()
				.anyMatch(ConvertRuleElement::isEnabled);
	}

	/** The comma-separated parts; null for null or "". */
	public static String[] convertStrToArray(String str) {
		return str == null || str.isEmpty() ? null : str.split(",");
	}

	/** The ids of the enabled summary paths of a summary org. */
	public static List<Long> getReqSumPathList(Long orgId) {
		List<Long> ids = new ArrayList<>();
		QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("enable", "=", "1"));
		for (DynamicObject path : QueryServiceHelper.query("pm_reqpathsettings", "id", filter.toArray(), "id")) {
			ids.add(path.getLong("id"));
		}
		return ids;
	}

	/** The orgs whose requirement lines a path sums: the summary org and the path's requiring orgs. */
	public static Set<Long> getReqSumOrgSet(Long sumOrgId, Long pathId) {
		Set<Long> orgs = new HashSet<>();
		orgs.add(sumOrgId);
		DynamicObject path = BusinessDataServiceHelper.loadSingleFromCache(pathId, "pm_reqpathsettings");
		for (DynamicObject row : path.getDynamicObjectCollection("reqorg")) {
			orgs.add(row.getLong("fbasedataid"));
		}
		return orgs;
	}
}
