// Stand-in for the platform's kd.bos.entity.operate.result.OperationResult: what an operation did. isSuccess() is a
// stored flag, true for a new result; OperationServiceHelper sets it false when any bill failed.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {
    private boolean success = true;
    private String message;
    private boolean showMessage;
    private int billCount;
    private List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new HashMap<>();
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();
    private boolean cancelWriteLog;
    private long finishedTime;
    private boolean needSign;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    /** Bill numbers by pk. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    /** Every error and validation message, in the order they came. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorOrValidateInfo.add(info);
    }

    public boolean isCancelWriteLog() {
        return cancelWriteLog;
    }

    public void setCancelWriteLog(boolean cancelWriteLog) {
        this.cancelWriteLog = cancelWriteLog;
    }

    /** When the operation ended, in milliseconds since the epoch. */
    public long getFinishedTime() {
        return finishedTime;
    }

    public void setFinishedTime(long finishedTime) {
        this.finishedTime = finishedTime;
    }

    public boolean isNeedSign() {
        return needSign;
    }

    public void setNeedSign(boolean needSign) {
        this.needSign = needSign;
    }
}
