package testkit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Runs operations on stored bills, and the pm micro services, through the stand-in platform. */
public final class Ops {
    private Ops() {
    }

    /** Stores the bills, then runs the operation on their pks. */
    public static OperationResult run(String operation, String entity, DynamicObject... bills) {
        SaveServiceHelper.save(bills);
        Object[] pks = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            pks[i] = bills[i].getPkValue();
        }
        return OperationServiceHelper.executeOperate(operation, entity, pks, OperateOption.create());
    }

    /** The messages the operation gave, in order. */
    public static List<String> messages(OperationResult result) {
        List<String> out = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            out.add(info.getMessage());
        }
        return out;
    }

    /** Runs the operation on one stored bill and gives its messages. */
    public static List<String> messagesOf(String operation, String entity, DynamicObject bill) {
        return messages(run(operation, entity, bill));
    }

    /** Calls the method of the micro service of the scmc cloud, pm app; gives its result as the caller takes it. */
    @SuppressWarnings("unchecked")
    public static <T> T service(String service, String method, Object... args) {
        return (T) DispatchServiceHelper.invokeBizService("scmc", "pm", service, method, args);
    }
}
