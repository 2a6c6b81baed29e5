// Stand-in for the base-data application's category service (bd.pbd.ICategoryService, registered in stubs'
// services/stubs.json): matches purchase strategies, answered from stored bd_purchasestrategy rows (org: bos_org id,
// material: bd_material id, ismall: whether the material is bought in the mall by that org).
package kd.bd.pbd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CategoryService {
    /**
     * For each item {baseDataType: "2" (a material), orgId, baseDataId} with a strategy of that org and material:
     * data["orgId-baseDataId-baseDataType"] = {isMal: "true"|"false"}. The answer is {success: true, data}.
     */
    public Map<String, Object> matchPurChaseStrategy(List<Map<String, Object>> items, String entityKey) {
        Map<String, Object> data = new HashMap<>();
        for (Map<String, Object> item : items) {
            if (!"2".equals(item.get("baseDataType"))) {
                continue;
            }
            QFilter filter = new QFilter("org", "=", item.get("orgId")).and(new QFilter("material", "=", item.get("baseDataId")));
            DynamicObject strategy = QueryServiceHelper.queryOne("bd_purchasestrategy", "ismall", filter.toArray());
            if (strategy != null) {
                data.put(item.get("orgId") + "-" + item.get("baseDataId") + "-2", Map.of("isMal", String.valueOf(strategy.getBoolean("ismall"))));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
