// Stand-in for the sibling module's kd.mpscmm.msbd.business.helper.SysParamHelper: system parameters read from
// stored rows of entity bos_sysparam (app, org = org id, key, value); the org view is not stored.
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SysParamHelper {
    /** The parameter's value for each org that has one, keyed by the org id as text. */
    public static Map<String, Object> batchGetSysParam(String appId, String orgView, List<Long> orgIds, String key) {
        Map<String, Object> values = new HashMap<>();
        QFilter filter = new QFilter("app", "=", appId).and(new QFilter("org", "in", orgIds)).and(new QFilter("key", "=", key));
        for (DynamicObject row : QueryServiceHelper.query("bos_sysparam", "org,value", new QFilter[] {filter})) {
            values.put(String.valueOf(row.get("org")), row.get("value"));
        }
        return values;
    }
}
