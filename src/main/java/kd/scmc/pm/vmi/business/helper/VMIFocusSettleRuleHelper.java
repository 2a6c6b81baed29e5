/*
 * Finds the settle org of each enabled focus settle rule that fits a batch of lines, using one
 * query. It gathers the purchase org, requirement org and material of each complete line into
 * three sets. It then queries the rules whose columns fall in those sets and maps each rule's
 * settle org under a key that the caller rebuilds from a line's three ids.
 */
package kd.scmc.pm.vmi.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.vmi.business.pojo.VMIFocusSettleRuleInfo;

/**
 * 集中结算规则 (pm_vmifocussettlerule): the settle org of a purchase org, requirement org and material master.
 */
public class VMIFocusSettleRuleHelper {
    private static final String RULE = "pm_vmifocussettlerule";

    /** The settle org ids of the enabled rules that fit the given lines, keyed "purOrg&reqOrg&material". */
    public static Map<String, Long> getSettleOrgMap(List<VMIFocusSettleRuleInfo> infos) {
        Map<String, Long> settleOrgs = new HashMap<>();
        Set<Long> purOrgs = new HashSet<>();
        Set<Long> reqOrgs = new HashSet<>();
        Set<Long> materials = new HashSet<>();
        for (VMIFocusSettleRuleInfo info : infos) {
            // A line missing any of the three ids takes no part, and when no line is complete the
            // method returns an empty map without querying.
            if (info.getPurOrg() != null && info.getReqOrg() != null && info.getMaterial() != null) {
                purOrgs.add(info.getPurOrg());
                reqOrgs.add(info.getReqOrg());
                materials.add(info.getMaterial());
            }
        }
        if (purOrgs.isEmpty()) {
            return settleOrgs;
        }
        QFilter filter = new QFilter("purorg", "in", purOrgs).and(new QFilter("reqorg", "in", reqOrgs))
            .and(new QFilter("material", "in", materials))
            .and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        for (DynamicObject row : QueryServiceHelper.query(RULE, "purorg,reqorg,material,settleorg",
            new QFilter[] {filter})) {
            // For example, purorg 1, reqorg 2 and material 5 give the key "1&2&5". A later row
            // with the same key replaces the earlier value.
            settleOrgs.put(row.getLong("purorg") + "&" + row.getLong("reqorg") + "&" + row.getLong("material"),
                row.getLong("settleorg"));
        }
        return settleOrgs;
    }
}
