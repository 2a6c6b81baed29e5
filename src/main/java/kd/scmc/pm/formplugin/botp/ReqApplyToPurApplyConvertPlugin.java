/*
 * Converts selected requirement apply bills (pm_requirapplybill) into target bills and does two
 * independent things around the conversion. Before rows are picked, beforeBuildRowCondition looks
 * up each selected entry's org, material master and requirement kind. It sends them to
 * ReqSumPathHelper.queryReqGatherPath and filters out every entry whose answer is "false". After
 * conversion, afterConvert sends each target entry's requirement org and material master to the
 * ICategoryService matchPurChaseStrategy business service. Entries the reply marks with isMal true
 * get purmethod "mall". The two methods share no state except the logger.
 */
package kd.scmc.pm.formplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.business.helper.ReqSumPathHelper;

public class ReqApplyToPurApplyConvertPlugin extends AbstractConvertPlugIn {

    private static final Log log = LogFactory.getLog(ReqApplyToPurApplyConvertPlugin.class);

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // Only the first row's entry key decides the branch below, so a selection is treated
        // either entirely as entry rows or entirely as whole bills.
        List<Object> entryKeyList = selectedRows.stream().map(ListSelectedRow::getEntryPrimaryKeyValue)
            .collect(Collectors.toList());
        QFilter filter = null;
        // With entry keys the query is limited to those entries; otherwise it is limited by header
        // id, which pulls in every entry of each selected bill. An empty selection also takes the
        // header-id branch, with an empty id list.
        if (entryKeyList.size() > 0 && entryKeyList.get(0) != null) {
            filter = new QFilter("billentry.id", "in", entryKeyList);
        } else {
            List<Object> keyList = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toList());
            filter = new QFilter("id", "in", keyList);
        }

        List<ReqSumPathHelper.InParameter> inParameterList = new ArrayList<>(16);
        // The DataSet is closed by try-with-resources. Each returned row is one bill entry, and
        // its entry id, passed as a string unique key, is what lets the helper's output be matched
        // back to an entry.
        try (DataSet rowsList =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_requirapplybill",
                "org,billentry.materialmasterid materialmasterid, billentry.reqkind reqkind,billentry.id entryid",
                filter.toArray(), null)) {
            for (Row row : rowsList) {
                Long org = row.getLong("org");
                Long materialMasterId = row.getLong("materialmasterid");
                String reqKind = row.getString("reqkind");
                Long uniqueKey = row.getLong("entryid");
                ReqSumPathHelper.InParameter inParameter = new ReqSumPathHelper.InParameter(org, reqKind, materialMasterId, String.valueOf(uniqueKey));
                inParameterList.add(inParameter);
            }
        }
        log.info("是否是最高汇总组织的入参如下:{}", inParameterList);
        List<ReqSumPathHelper.OutParameter> outParameterList = ReqSumPathHelper.queryReqGatherPath(inParameterList);
        // Only outputs whose value is exactly the string "false" are kept for exclusion; any other
        // value, including null, lets the entry through.
        List<String> uniqueKeyList = outParameterList.stream().filter(outParameter -> "false".equals(outParameter.getValue())).map(ReqSumPathHelper.OutParameter::getUniqueKey).collect(
                Collectors.toList());
        log.info("是否是最高汇总组织的出参如下:{}", outParameterList);
        List<Long> uniqueLongKeyList = uniqueKeyList.stream().map(uniqueKey -> {
            return Long.valueOf(uniqueKey);
        }).collect(Collectors.toList());
        // The filter is added only when at least one entry was flagged. For example, if entries
        // 101, 102 and 103 are queried and only 102 comes back "false", the condition becomes
        // billentry.id not in (102), and 101 and 103 still convert with the shown description.
        if (uniqueLongKeyList != null && uniqueLongKeyList.size() > 0) {
            QFilter noUsefulFilter = new QFilter("billentry.id", "not in", uniqueLongKeyList);
            e.getCustQFilters().add(noUsefulFilter);
            e.setCustFilterExpression(noUsefulFilter.toCurrentString());
            e.setCustFilterDesc(ResManager.loadKDString("需求组织不是需求汇总路径中该物料的最高汇总组织，无法下推采购申请单。",
                "ReqApplyToPurApplyConvertPlugin_0", "scmc-pm-formplugin"));
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // Holds one parameter map per target entry that has both a requirement org and a material
        // master; entries missing either are skipped here and again in the second pass.
        List<Map<String, Object>> inParameterList = new ArrayList<>(16);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entityList = entitySet.FindByEntityKey(getTgtMainType().toString());
        for (ExtendedDataEntity entity : entityList) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection entryList = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject row : entryList) {
                DynamicObject entryReqOrg = row.getDynamicObject("entryreqorg");
                if (entryReqOrg == null) {
                    continue;
                }
                DynamicObject material = row.getDynamicObject("material.masterid");
                if (material == null) {
                    continue;
                }
                Map<String, Object> parameter = new HashMap<>(16);
                // The "2" sent as baseDataType reappears as the last part of the lookup key built
                // in the second pass.
                parameter.put("baseDataType", "2");
                Long orgId = (Long)entryReqOrg.getPkValue();
                parameter.put("orgId", orgId);
                Long materialId = (Long)material.getPkValue();
                parameter.put("baseDataId", materialId);
                inParameterList.add(parameter);
            }
        }
        String entityKey = getTgtMainType().getName();
        Map<String, Map<String, Object>> data = null;
        log.info("调用是否商城采购服务入参parameter1:{}，parameter2:{}", SerializationUtils.toJsonString(inParameterList), entityKey);
        // The reply is read as a map with "success" and "data". data is used only when success is
        // Boolean.TRUE, so a null reply or a failed call leaves every entry's purmethod unchanged.
        Map<String, Object> result = (Map)DispatchServiceHelper.invokeBizService("bd", "pbd", "ICategoryService", "matchPurChaseStrategy", new Object[] {inParameterList, entityKey});
        log.info("调用是否商城采购服务出参结果:{}", SerializationUtils.toJsonString(result));
        if (result != null) {
            Boolean success = (Boolean)result.get("success");
            if (Boolean.TRUE.equals(success)) {
                data = (Map)result.get("data");
            }
        }
        if (data != null) {

            // The second pass repeats the first pass's skip rules, so each entry looks up the same
            // org and material pair it sent.
            for (ExtendedDataEntity entity : entityList) {
                DynamicObject bill = entity.getDataEntity();
                DynamicObjectCollection entryList = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject row : entryList) {
                    DynamicObject entryReqOrg = row.getDynamicObject("entryreqorg");
                    if (entryReqOrg == null) {
                        continue;
                    }
                    DynamicObject material = row.getDynamicObject("material.masterid");
                    if (material == null) {
                        continue;
                    }
                    Long orgId = (Long)entryReqOrg.getPkValue();
                    Long materialId = (Long)material.getPkValue();
                    // The key joins org id, material id and the base data type. For example, org
                    // 100 and material 200 give "100-200-2"; a key absent from data leaves the
                    // entry as it is.
                    String uniqueKey = orgId + "-" + materialId + "-2";
                    Map<String, Object> detailResultMap = data.get(uniqueKey);
                    if (detailResultMap == null) {
                        continue;
                    }
                    Object isMalObj = detailResultMap.get("isMal");
                    // Comparing through toString accepts both a Boolean true and the string
                    // "true". Any other value keeps the entry's existing purmethod.
                    if (isMalObj != null && "true".equals(isMalObj.toString())) {
                        row.set("purmethod", "mall");
                    }
                }
            }
        }
    }
}
