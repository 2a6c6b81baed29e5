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
    private String selttleResult;
    private String settledetails;
    private final Map<Long, VMISettleRecordEntryInfo> entryInfos = new LinkedHashMap<>();

    public VMISettleRecordInfo(Long id, String settleLotNo, String settleType, String selttleResult) {
        this.id = id;
        this.settleLotNo = settleLotNo;
        this.settleType = settleType;
        this.selttleResult = selttleResult;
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
    public String getSelttleResult() {
        return selttleResult;
    }

    public void setSelttleResult(VMISettleResultEnum result) {
        this.selttleResult = result.getValue();
    }

    public boolean isSettleSuccess() {
        return VMISettleResultEnum.SETTLESCUESS.getValue().equals(selttleResult);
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
