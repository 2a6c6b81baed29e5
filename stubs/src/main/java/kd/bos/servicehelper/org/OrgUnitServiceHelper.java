// Stand-in for the platform's kd.bos.servicehelper.org.OrgUnitServiceHelper, answered from stored bos_org rows:
// an org's accounting company is the bos_org its "company" field names.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class OrgUnitServiceHelper {
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeSelf, Boolean isAccounting) {
        DynamicObject org = orgId == null ? null : Store.get("bos_org", orgId);
        DynamicObject company = org == null ? null : org.getDynamicObject("company");
        if (company == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("id", company.getPkValue());
        map.put("number", company.getString("number"));
        map.put("name", company.getString("name"));
        return map;
    }
}
