package kd.scmc.pmp.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Operator groups (bd_operatorgroup, base data of an org). A member is a bd_operator row: operatorgrpid (the group)
 * and operator (the user).
 */
public class OperGrpHelper {
	/** The ids of the operator groups the org may use. */
	public static List<Long> getOperatorGroupByOrg(long orgId) {
		List<Long> groups = new ArrayList<>();
		for (DynamicObject group : QueryServiceHelper.query("bd_operatorgroup", "id",
				BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId).toArray())) {
			groups.add(group.getLong("id"));
		}
		return groups;
	}

	/** The ids of the org's operator groups that one of the users belongs to, once each. */
	public static List<Long> getOperatorGroupByUser(Long orgId, Set<Long> userIds) {
		QFilter filter = new QFilter("operatorgrpid", "in", getOperatorGroupByOrg(orgId))
				.and(new QFilter("operator", "in", userIds));
		List<Long> groups = new ArrayList<>();
		for (DynamicObject member : QueryServiceHelper.query("bd_operator", "operatorgrpid", filter.toArray())) {
			if (!groups.contains(member.getLong("operatorgrpid"))) {
				groups.add(member.getLong("operatorgrpid"));
			}
		}
		return groups;
	}
}
