package kd.scmc.pm.vmi.business.service.settle.pojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 结算日志 (pm_vmisettlelog) of one settle, reverse or retry run: when, which type and operation, its parameter
 * (JSON), the result, the tags added along the way and the transfer bills it covered (bill no -> id).
 */
public class VMISettleLogInfo {
    private final Date settleTime;
    private final String settleType;
    private final String opType;
    private final String param;
    private String settleResult;
    private final List<String> settleLogTags = new ArrayList<>();
    private Map<String, Long> transferBillNoAndBillIdMap = new LinkedHashMap<>();

    public VMISettleLogInfo(Date settleTime, String settleType, String opType, String param) {
        this.settleTime = settleTime;
        this.settleType = settleType;
        this.opType = opType;
        this.param = param;
    }

    public void addSettleLogTag(String tag) {
        settleLogTags.add(tag);
    }

    public List<String> getSettleLogTags() {
        return settleLogTags;
    }

    public Date getSettleTime() {
        return settleTime;
    }

    public String getSettleType() {
        return settleType;
    }

    public String getOpType() {
        return opType;
    }

    public String getParam() {
        return param;
    }

    public String getSettleResult() {
        return settleResult;
    }

    public void setSettleResult(String settleResult) {
        this.settleResult = settleResult;
    }

    public Map<String, Long> getTransferBillNoAndBillIdMap() {
        return transferBillNoAndBillIdMap;
    }

    public void setTransferBillNoAndBillIdMap(Map<String, Long> transferBillNoAndBillIdMap) {
        this.transferBillNoAndBillIdMap = transferBillNoAndBillIdMap;
    }
}
