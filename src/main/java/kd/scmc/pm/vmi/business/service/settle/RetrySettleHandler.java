package kd.scmc.pm.vmi.business.service.settle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleModelHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**
 * 重试结算 of the records of one settle lot, the forward twin of SettleReverseHandler: the virtual bills a failed
 * settlement (or a failed reverse) left are submitted and audited, purchase-in bills before adjustment bills, and a
 * record whose virtual bills are all audited is settled. If a virtual bill no longer exists nothing is done; the
 * first failing step ends the run; the records are updated either way.
 */
class RetrySettleHandler {
    /** status a step takes, its operation, the status it gives */
    private static final String[][] STEPS = {{"A", "submit", "B"}, {"B", "audit", "C"}};
    private final Map<Long, VMISettleRecordInfo> oneSettleLogRecords;

    public RetrySettleHandler(Map<Long, VMISettleRecordInfo> oneSettleLogRecords) {
        this.oneSettleLogRecords = oneSettleLogRecords;
    }

    public OperationResult retry() {
        List<VMISettleRecordInfo> records = new ArrayList<>(oneSettleLogRecords.values());
        // As in reverse, one lot has one source form: the model of its first entry names both virtual bill entities.
        VMISettleModelInfo model = VMISettleModelHelper
            .getVMISettleModelInfo(records.get(0).getEntryInfos().values().iterator().next().getSrcBillForm());
        Map<String, HashSet<Long>> entityIds = VMISettleRecordHelper.buildEntityAndVBillIds(records);
        String missingFormat = ResManager.loadKDString("%1$s ID为 %2$s 不存在。", "VMISettleReverseService_14", "scmc-pm-vmi");
        Map<String, List<DynamicObject>> bills = new LinkedHashMap<>();
        Map<Long, String> missing = new HashMap<>();
        for (String entity : Arrays.asList(model.getPurInBillEntity(), model.getVMISettleSrcBillEntity())) {
            Set<Long> ids = entityIds.getOrDefault(entity, new HashSet<>());
            bills.put(entity, ids.isEmpty() ? new ArrayList<>() : Arrays.asList(BusinessDataServiceHelper.load(entity,
                "id,billno,billstatus", new QFilter[] {new QFilter("id", "in", ids)})));
            bills.get(entity).forEach(bill -> ids.remove(bill.getPkValue()));
            String name = MetadataServiceHelper.getDataEntityType(entity).getDisplayName().toString();
            ids.forEach(id -> missing.put(id, String.format(missingFormat, name, id)));
        }
        VMISettleRecordHelper.addTargetBillOpFailMsg(oneSettleLogRecords, missing, VMISettleResultEnum.SETTLEFAIL);
        boolean passed = missing.isEmpty();
        for (String[] step : STEPS) {
            for (Map.Entry<String, List<DynamicObject>> entityBills : bills.entrySet()) {
                List<Object> pkIds = new ArrayList<>();
                entityBills.getValue().stream().filter(bill -> step[0].equals(bill.getString("billstatus")))
                    .forEach(bill -> pkIds.add(bill.getPkValue()));
                if (!passed || pkIds.isEmpty()) {
                    continue;
                }
                OperationResult opResult = OperateHelper.invokeBillOp(step[1], entityBills.getKey(), pkIds.toArray());
                entityBills.getValue().stream().filter(bill -> opResult.getSuccessPkIds().contains(bill.getPkValue()))
                    .forEach(bill -> bill.set("billstatus", step[2]));
                if (!opResult.isSuccess()) {
                    VMISettleRecordHelper.addTargetBillOpFailMsg(oneSettleLogRecords,
                        OperateHelper.handleFailInfo(step[1], opResult, entityBills.getValue()),
                        VMISettleResultEnum.SETTLEFAIL);
                    passed = false;
                }
            }
        }
        return buildResult();
    }

    /** Settles the records whose virtual bills are all audited, fails the others, and saves them. */
    private OperationResult buildResult() {
        VMISettleRecordHelper.updateRecordVirBillStatus(oneSettleLogRecords);
        OperationResult result = new OperationResult();
        result.setBillCount(oneSettleLogRecords.size());
        String settleLotNo = null;
        for (Map.Entry<Long, VMISettleRecordInfo> entry : oneSettleLogRecords.entrySet()) {
            VMISettleRecordInfo record = entry.getValue();
            settleLotNo = record.getSettleLotNo();
            if (isAudited(record)) {
                record.setSettleResult(VMISettleResultEnum.SETTLESCUESS);
                result.getSuccessPkIds().add(record.getId());
            } else if (record.getSettledetails() == null) {
                VMISettleRecordHelper.addNotAuditedMsg(oneSettleLogRecords, entry.getKey());
            }
        }
        VMISettleRecordHelper.updateVMIRecord(oneSettleLogRecords);
        if (result.getSuccessPkIds().size() < oneSettleLogRecords.size()) {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setTitle(ResManager.loadKDString("重试结算失败。", "VMISettleRetryService_5", "scmc-pm-vmi"));
            errorInfo.setMessage(String.format(ResManager.loadKDString("结算批号为 %1$s 重试结算失败，具体信息请查看结算记录。",
                "RetrySettleHandler_0", "scmc-pm-vmi"), settleLotNo));
            errorInfo.setLevel(ErrorLevel.Error);
            result.setSuccess(false);
            result.addErrorInfo(errorInfo);
        }
        return result;
    }

    /** Some line names its virtual bills, and every line that names one names both, audited. */
    private static boolean isAudited(VMISettleRecordInfo record) {
        boolean named = false;
        for (VMISettleRecordEntryInfo entry : record.getEntryInfos().values()) {
            Object purInStatus = entry.get(VMISettleRecordEntryInfo.PURINBILL + "status");
            Object invStatus = entry.get(VMISettleRecordEntryInfo.INVBILL + "status");
            if (purInStatus == null && invStatus == null) {
                continue;
            }
            if (!entry.isAudited()) {
                return false;
            }
            named = true;
        }
        return named;
    }
}
