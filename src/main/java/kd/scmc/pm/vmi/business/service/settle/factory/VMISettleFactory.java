package kd.scmc.pm.vmi.business.service.settle.factory;

import kd.scmc.pm.vmi.business.service.settle.RealTimeVMISettleService;
import kd.scmc.pm.vmi.business.service.settle.VMISettleService;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * 结算服务工厂: a new settle service per call, since a service keeps the state of one run; null for a settle type
 * that has no service.
 */
public class VMISettleFactory {
    public static VMISettleService getInstance(VMISettleTypeEnum settleType) {
        return settleType == VMISettleTypeEnum.REALTIME ? new RealTimeVMISettleService() : null;
    }
}
