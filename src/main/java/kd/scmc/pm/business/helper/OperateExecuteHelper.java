package kd.scmc.pm.business.helper;

import java.util.ArrayList;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.pm.business.pojo.ReturnResultInfo;

/**
 * Runs save, submit or audit on bills in a transaction of its own. With rollback on, a run that fails for any
 * bill is rolled back whole and gives no success; otherwise the bills that passed stay done and are listed.
 */
public class OperateExecuteHelper {

    public static ReturnResultInfo executeSave4Rollback(String entity, DynamicObject[] bills, OperateOption option,
        boolean rollback) {
        return execute("save", entity, bills, option, rollback);
    }

    public static ReturnResultInfo executeSubmit4Rollback(String entity, Object[] pks, OperateOption option,
        boolean rollback) {
        return execute("submit", entity, pks, option, rollback);
    }

    public static ReturnResultInfo executeAudit4Rollback(String entity, Object[] pks, OperateOption option,
        boolean rollback) {
        return execute("audit", entity, pks, option, rollback);
    }

    static ReturnResultInfo execute(String opKey, String entity, Object[] pksOrBills, OperateOption option,
        boolean rollback) {
        try (TXHandle tx = TX.requiresNew(OperateExecuteHelper.class.getName() + "." + opKey)) {
            OperationResult result = OperationServiceHelper.executeOperate(opKey, entity, pksOrBills,
                option == null ? OperateOption.create() : option);
            if (rollback && !result.isSuccess()) {
                tx.markRollback();
                return new ReturnResultInfo(false, result.getMessage(), new ArrayList<>());
            }
            return new ReturnResultInfo(result.isSuccess(), result.getMessage(), result.getSuccessPkIds());
        }
    }
}
