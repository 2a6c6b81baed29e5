package kd.scmc.pm.vmi.business.service.settle;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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
 * record and the log like any other settlement.
 */
public class VMIInnerDealService {

    /** Records each bill as settled, all in one lot, and saves one settle log. */
    public static VMISettleResult innerDealSettle(List<DynamicObject> innerBills, VMISettleParam settleParam) {
        VMISettleLogInfo logInfo = VMISettleLogHelper.buildLogInfoBySettleParam(settleParam, VMISettleOpEnum.SETTLE);
        VMISettleLogHelper.addTransferBillInfo(logInfo, innerBills.toArray(new DynamicObject[0]));
        Map<Long, VMISettleRecordInfo> records = VMISettleRecordHelper.buildTransferBillInfo4Record(innerBills, settleParam);
        VMISettleResult result = new VMISettleResult();
        records.forEach((billId, record) -> {
            record.setSelttleResult(VMISettleResultEnum.SETTLESCUESS);
            result.getSuccessIds().add(billId);
            result.getSettleSuccessRecordIds().add(record.getId());
        });
        VMISettleRecordHelper.saveVMIRecord(records);
        logInfo.setSettleResult(VMISettleResultEnum.SETTLESCUESS.getValue());
        VMISettleLogHelper.save(Collections.singletonList(logInfo));
        return result;
    }
}
