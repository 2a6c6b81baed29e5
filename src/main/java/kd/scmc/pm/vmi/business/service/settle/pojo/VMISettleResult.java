/*
 * Collects the outcome of a settle run. Partial results are combined with merge, which keeps this
 * object's collections and adds the other's into them. The setters store the given list or map
 * itself, so a result set that way shares it with the caller.
 */
package kd.scmc.pm.vmi.business.service.settle.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 结算结果. A new result is a success with empty lists; merging ANDs the success and adds the lists and maps.
 */
public class VMISettleResult {
    /**
     * Merging ANDs this flag, so merging true, true, then false leaves false, and an empty merge
     * stays a success.
     */
    private boolean success = true;
    private String message;
    /** 结算失败/成功的物权转移单id */
    private List<Long> failIds = new ArrayList<>();
    private List<Long> successIds = new ArrayList<>();
    /** 结算成功的结算记录id */
    private List<Object> settleSuccessRecordIds = new ArrayList<>();
    /** 物权转移单id/单号 -> 失败原因 */
    private Map<Long, String> settleFailMsgs = new HashMap<>();
    private Map<String, String> settleFailBillNoAndMsgs = new HashMap<>();

    /** Adds the other result into this one; merging a result into itself (or null) changes nothing. */
    public void merge(VMISettleResult other) {
        // Merging into itself would add each list to itself and double it.
        if (other == null || other == this) {
            return;
        }
        success = success && other.success;
        if (other.message != null) {
            // A null message on the other side leaves this one as it is. Merging "a" with "b"
            // gives "a\nb".
            message = message == null ? other.message : message + "\n" + other.message;
        }
        failIds.addAll(other.failIds);
        successIds.addAll(other.successIds);
        settleSuccessRecordIds.addAll(other.settleSuccessRecordIds);
        // When the same bill appears in both results, the other result's reason replaces this
        // one's.
        settleFailMsgs.putAll(other.settleFailMsgs);
        settleFailBillNoAndMsgs.putAll(other.settleFailBillNoAndMsgs);
    }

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

    public List<Long> getFailIds() {
        return failIds;
    }

    public void setFailIds(List<Long> failIds) {
        this.failIds = failIds;
    }

    public List<Long> getSuccessIds() {
        return successIds;
    }

    public void setSuccessIds(List<Long> successIds) {
        this.successIds = successIds;
    }

    public List<Object> getSettleSuccessRecordIds() {
        return settleSuccessRecordIds;
    }

    public void setSettleSuccessRecordIds(List<Object> settleSuccessRecordIds) {
        this.settleSuccessRecordIds = settleSuccessRecordIds;
    }

    public void setSettleFailMsgs(Map<Long, String> settleFailMsgs) {
        this.settleFailMsgs = settleFailMsgs;
    }

    public Map<String, String> getSettleFailBillNoAndMsgs() {
        return settleFailBillNoAndMsgs;
    }

    public void setSettleFailBillNoAndMsgs(Map<String, String> settleFailBillNoAndMsgs) {
        this.settleFailBillNoAndMsgs = settleFailBillNoAndMsgs;
    }
}
