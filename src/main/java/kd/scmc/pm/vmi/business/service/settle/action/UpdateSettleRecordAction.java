package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.Map;

import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**
 * 更新结算记录 (in memory; the engine saves the records): a record that has not failed is settled when both virtual
 * bills of every line settled in this run are audited, else it fails.
 */
public class UpdateSettleRecordAction extends AbstractVMISettleAction {

    public UpdateSettleRecordAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        super(context, settleRecordInfoMap);
    }

    @Override
    public void doAction() {
        VMISettleRecordHelper.updateRecordVirBillStatus(settleRecordInfoMap);
        settleRecordInfoMap.forEach((billId, record) -> {
            if (VMISettleResultEnum.SETTLEFAIL.getValue().equals(record.getSettleResult())) {
                return;
            }
            boolean audited = true;
            for (Map.Entry<Long, VMISettleRecordEntryInfo> entry : record.getEntryInfos().entrySet()) {
                audited &= !context.getCurrentSettleQtys().containsKey(entry.getKey())
                    || entry.getValue().isAudited();
            }
            if (audited) {
                record.setSettleResult(VMISettleResultEnum.SETTLESCUESS);
            } else {
                VMISettleRecordHelper.addNotAuditedMsg(settleRecordInfoMap, billId);
            }
        });
    }
}
