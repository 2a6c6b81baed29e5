package kd.scmc.pm.vmi.business.service.settle;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleLogInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleOpEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**
 * 内部交易结算: an inner-transaction transfer bill (isintertransaction) is settled between the orgs of the group by
 * their inner dealing, so the VMI settlement makes no virtual bills for it and needs no settle model; it keeps the
 * record and the log like any other settlement, and reversing or retrying it changes only its records.
 */
public class VMIInnerDealService {
    private static final String RECORD = "pm_vmisettlerecord";

    /** Records each bill as settled, all in one lot, and saves one settle log. */
    public static VMISettleResult innerDealSettle(List<DynamicObject> innerBills, VMISettleParam settleParam) {
        VMISettleLogInfo logInfo = VMISettleLogHelper.buildLogInfoBySettleParam(settleParam, VMISettleOpEnum.SETTLE);
        VMISettleLogHelper.addTransferBillInfo(logInfo, innerBills.toArray(new DynamicObject[0]));
        Map<Long, VMISettleRecordInfo> records = VMISettleRecordHelper.buildTransferBillInfo4Record(innerBills, settleParam);
        VMISettleResult result = new VMISettleResult();
        records.forEach((billId, record) -> {
            record.setSettleResult(VMISettleResultEnum.SETTLESCUESS);
            result.getSuccessIds().add(billId);
            result.getSettleSuccessRecordIds().add(record.getId());
        });
        VMISettleRecordHelper.saveVMIRecord(records);
        logInfo.setSettleResult(VMISettleResultEnum.SETTLESCUESS.getValue());
        VMISettleLogHelper.save(Collections.singletonList(logInfo));
        return result;
    }

    /** 内部交易反结算: nothing was made, so the records of the lots are reversed and deleted; one reverse log. */
    public static OperationResult innerDealSettleReverse(Map<String, List<Long>> lotNoAndRecordIds) {
        return innerDeal(lotNoAndRecordIds, VMISettleOpEnum.REVERSE, VMISettleResultEnum.REVERSESUCCESS);
    }

    /** 内部交易重试结算: nothing is left to make, so the records of the lots are settled; one retry log. */
    public static OperationResult innerDealSettleRetry(Map<String, List<Long>> lotNoAndRecordIds) {
        return innerDeal(lotNoAndRecordIds, VMISettleOpEnum.RETRY, VMISettleResultEnum.SETTLESCUESS);
    }

    private static OperationResult innerDeal(Map<String, List<Long>> lotNoAndRecordIds, VMISettleOpEnum op,
        VMISettleResultEnum goal) {
        Set<Long> recordIds = new HashSet<>();
        lotNoAndRecordIds.values().forEach(recordIds::addAll);
        DynamicObject[] records = BusinessDataServiceHelper.load(RECORD,
            "id,settletype,settlelotno,settleresult,billentry.srcbillform,billentry.srcbillid,billentry.srcbillnumber,"
                + "billentry.srcbillentryid", new QFilter[] {new QFilter("id", "in", recordIds)});
        VMISettleLogInfo logInfo =
            VMISettleLogHelper.buildSettleLog(lotNoAndRecordIds.keySet().toArray(new String[0]), records, op);
        OperationResult result = new OperationResult();
        for (List<DynamicObject> lot : VMISettleRecordHelper.groupBySettle(records).values()) {
            Map<Long, VMISettleRecordInfo> infos = VMISettleRecordHelper.convertDynamic2Info(lot, goal);
            infos.values().forEach(record -> {
                record.setSettleResult(goal);
                result.getSuccessPkIds().add(record.getId());
            });
            result.setBillCount(result.getBillCount() + infos.size());
            VMISettleRecordHelper.updateVMIRecord(infos);
        }
        if (op == VMISettleOpEnum.REVERSE && !result.getSuccessPkIds().isEmpty()) {
            OperateHelper.invokeBillOp("delete", RECORD, result.getSuccessPkIds().toArray());
        }
        logInfo.setSettleResult(goal.getValue());
        VMISettleLogHelper.save(Collections.singletonList(logInfo));
        return result;
    }
}
