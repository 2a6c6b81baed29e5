package kd.scmc.pm.vmi.business.pojo;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**
 * 结算记录 (pm_vmisettlerecord) of one transfer bill in one settle lot; its entries by transfer entry id.
 */
public class VMISettleRecordInfo {
    private final Long id;
    private final String settleLotNo;
    private final String settleType;
    private String settleResult;
    private String settledetails;
    private final Map<Long, VMISettleRecordEntryInfo> entryInfos = new LinkedHashMap<>();

    public VMISettleRecordInfo(Long id, String settleLotNo, String settleType, String settleResult) {
        this.id = id;
        this.settleLotNo = settleLotNo;
        this.settleType = settleType;
        this.settleResult = settleResult;
    }

    public Long getId() {
        return id;
    }

    public String getSettleLotNo() {
        return settleLotNo;
    }

    public String getSettleType() {
        return settleType;
    }

    /** The settleresult value (a VMISettleResultEnum value), or null while the settlement runs. */
    public String getSettleResult() {
        return settleResult;
    }

    public void setSettleResult(VMISettleResultEnum result) {
        this.settleResult = result.getValue();
    }

    public boolean isSettleSuccess() {
        return VMISettleResultEnum.SETTLESCUESS.getValue().equals(settleResult);
    }

    public String getSettledetails() {
        return settledetails;
    }

    /** Adds a line to the details. */
    public void addSettledetails(String detail) {
        settledetails = settledetails == null || settledetails.isEmpty() ? detail : settledetails + "\n" + detail;
    }

    public Map<Long, VMISettleRecordEntryInfo> getEntryInfos() {
        return entryInfos;
    }
}
