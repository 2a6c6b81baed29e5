/*
 * Reads the enabled VMI settle models of several source entity numbers in one query. Each row
 * becomes a model info holding its settle source entity, inbound entity, transfer bill rule and
 * quote price flag. The single-entity lookup wraps the batch lookup in a one-element list and
 * takes that list's entry.
 */
package kd.scmc.pm.vmi.business.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;

/**
 * VMI结算模型 (pm_vmisettlemodel): one enabled model per source entity number (srcbillentity).
 */
public class VMISettleModelHelper {
    private static final String MODEL = "pm_vmisettlemodel";

    /** The enabled model of the source entity, or null. */
    public static VMISettleModelInfo getVMISettleModelInfo(String srcEntity) {
        // Gives null when the entity has no enabled model.
        return getVMISettleModelInfoMap(Collections.singletonList(srcEntity)).get(srcEntity);
    }

    /** The enabled (可用的) models of the source entities, by source entity number. */
    public static Map<String, VMISettleModelInfo> getVMISettleModelInfoMap(List<String> srcEntities) {
        Map<String, VMISettleModelInfo> models = new HashMap<>();
        QFilter filter = new QFilter("srcbillentity", "in", srcEntities)
            .and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        for (DynamicObject row : QueryServiceHelper.query(MODEL,
            "srcbillentity,vmisettlesrcbillentity,purinbillentity,totransferbillrule,isquoteprice", new QFilter[] {filter})) {
            String srcEntity = row.getString("srcbillentity");
            // putIfAbsent keeps the first row returned for an entity number, so later rows for the
            // same entity are dropped. An entity with no enabled model gets no key.
            models.putIfAbsent(srcEntity, new VMISettleModelInfo(srcEntity, row.getString("vmisettlesrcbillentity"),
                row.getString("purinbillentity"), row.getString("totransferbillrule"), row.getBoolean("isquoteprice")));
        }
        return models;
    }
}
