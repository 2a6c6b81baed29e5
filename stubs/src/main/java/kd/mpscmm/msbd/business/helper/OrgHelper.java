// Stand-in for the sibling module's kd.mpscmm.msbd.business.helper.OrgHelper: org relations, answered from stored
// bos_orgrelation rows (fromorg, toorg: bos_org ids; orgfunc: the business function, e.g. "02" purchase).
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgHelper {
    /**
     * The default org of a form field for an org: the org that a relation of the function links to it, read from
     * the relation's side named by orgField ("toorg"); null when no relation links it.
     */
    public static DynamicObject getOrgForFormDefObjValue(Long orgId, String entity, String orgFunc, String orgField) {
        QFilter filter = new QFilter("fromorg", "=", orgId).and(new QFilter("orgfunc", "=", orgFunc));
        DynamicObject relation = QueryServiceHelper.queryOne("bos_orgrelation", orgField, filter.toArray());
        return relation == null || relation.getLong(orgField) == 0L ? null
                : BusinessDataServiceHelper.loadSingleFromCache(relation.getLong(orgField), "bos_org");
    }
}
