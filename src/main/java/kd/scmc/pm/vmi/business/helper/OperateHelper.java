package kd.scmc.pm.vmi.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs bill operations for the VMI settlement in the background and reads their failures.
 */
public class OperateHelper {

    /** Runs the operation on the bills with these pks (or on these bills); some may pass while others fail. */
    public static OperationResult invokeBillOp(String opKey, String entity, Object[] pkIds) {
        return OperationServiceHelper.executeOperate(opKey, entity, pkIds, getOperateOption());
    }

    /** The failure of each bill the result names, by bill pk: "<bill no> <op>失败：<message>". */
    public static Map<Long, String> handleFailInfo(String opKey, OperationResult result, List<DynamicObject> bills) {
        Map<Object, String> billNos = new HashMap<>();
        bills.forEach(bill -> billNos.put(bill.getPkValue(), bill.getString("billno")));
        String format = ResManager.loadKDString("%1$s %2$s失败：%3$s", "OperateHelper_0", "scmc-pm-vmi");
        Map<Long, String> msgs = new HashMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (info.getPkValue() instanceof Long) {
                msgs.merge((Long)info.getPkValue(),
                    String.format(format, billNos.get(info.getPkValue()), opKey, info.getMessage()), (a, b) -> a + "；" + b);
            }
        }
        return msgs;
    }

    /** Adds a result into another: bill count, success pks, bill numbers and errors; a success only if both are. */
    public static void mergeOpR(OperationResult into, OperationResult from) {
        into.setSuccess(into.isSuccess() && from.isSuccess());
        into.setBillCount(into.getBillCount() + from.getBillCount());
        into.getSuccessPkIds().addAll(from.getSuccessPkIds());
        into.getBillNos().putAll(from.getBillNos());
        for (IOperateInfo info : from.getAllErrorOrValidateInfo()) {
            if (info instanceof OperateErrorInfo) {
                into.addErrorInfo((OperateErrorInfo)info);
            }
        }
    }

    /** Operations run in the background: warnings do not stop them. */
    public static OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignorewarn", String.valueOf(true));
        return option;
    }
}
