package kd.scmc.pm.vmi.business.service.settle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;

/**
 * 实时结算: settles the bills as they come; the caller has already kept the bills of real-time purchase orgs and
 * tells the user of failures itself.
 */
public class RealTimeVMISettleService extends VMISettleService {
    @Override
    protected DynamicObject[] beforeDoSettleAction(DynamicObject[] settleBills, VMISettleParam settleParam) {
        return settleBills;
    }

    @Override
    protected void afterDoSettleAction(VMISettleResult settleResult) {
    }
}
