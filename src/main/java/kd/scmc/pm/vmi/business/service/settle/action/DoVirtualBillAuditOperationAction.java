package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.Map;

import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;

/**
 * 审核虚拟结算单: the virtual purchase-in bills, then the virtual adjustment bills, that passed the step before.
 */
public class DoVirtualBillAuditOperationAction extends AbstractVMISettleAction {

    public DoVirtualBillAuditOperationAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        super(context, settleRecordInfoMap);
    }

    @Override
    public void doAction() {
        operateVirtualBills("audit");
    }
}
