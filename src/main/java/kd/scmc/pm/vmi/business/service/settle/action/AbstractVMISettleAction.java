package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**
 * 结算步骤. All steps of a run share one context and one record map (transfer bill id -> record), so a step sees
 * what the steps before it changed; a failure is written into the records, an exception ends the run.
 */
public abstract class AbstractVMISettleAction {
    protected VMISettleContext context;
    protected Map<Long, VMISettleRecordInfo> settleRecordInfoMap;

    public AbstractVMISettleAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        this.context = context;
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    public void setSettleContext(VMISettleContext context) {
        this.context = context;
    }

    public void setSettleRecordInfoMap(Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    public abstract void doAction() throws Exception;

    /** The transfer bill fails to settle: its record says why, and it leaves this run. */
    protected void fail(Long billId, String msg) {
        VMISettleRecordHelper.addExceptionMsg(settleRecordInfoMap, Collections.singleton(billId), msg,
            VMISettleResultEnum.SETTLEFAIL);
        context.removeTransferBill(billId);
    }

    /**
     * Runs the operation on the virtual bills that passed the step before, entity by entity; a bill that fails
     * fails the records that name it, and only the bills that pass go on.
     */
    protected void operateVirtualBills(String opKey) {
        for (String entity : context.getVirtualBillEntities()) {
            List<Object> pkIds = context.getPassedPkIds().get(entity);
            if (CommonUtils.isNull(pkIds)) {
                continue;
            }
            OperationResult result = OperateHelper.invokeBillOp(opKey, entity, pkIds.toArray());
            if (!result.isSuccess()) {
                VMISettleRecordHelper.addTargetBillOpFailMsg(settleRecordInfoMap,
                    OperateHelper.handleFailInfo(opKey, result, context.getVirtualBills().get(entity)),
                    VMISettleResultEnum.SETTLEFAIL);
            }
            context.getPassedPkIds().put(entity, new ArrayList<>(result.getSuccessPkIds()));
        }
    }
}
