/*
 * Holds the input of one settle request. The settle type is fixed when the object is built, while
 * the rows and the free parameters stay null until they are set. toString prints all three, rows
 * as the entry id -> bill id map.
 */
package kd.scmc.pm.vmi.business.service.settle.pojo;

import java.util.Map;

import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * 结算参数: the settle type and the transfer bill rows to settle (entry id -> bill id), with free parameters.
 */
public class VMISettleParam {
    /**
     * VMISettleFactory gives a service only for REALTIME and returns null for any other type.
     */
    private final VMISettleTypeEnum settleType;
    /**
     * This has the same shape as the context's map, transfer entry id -> transfer bill id.
     */
    private Map<Long, Long> transferEntryIdAndBillIdMap;
    private Map<String, Object> param;

    public VMISettleParam(VMISettleTypeEnum settleType) {
        this.settleType = settleType;
    }

    public VMISettleTypeEnum getSettleType() {
        return settleType;
    }

    public Map<Long, Long> getTransferEntryIdAndBillIdMap() {
        return transferEntryIdAndBillIdMap;
    }

    public void setTransferEntryIdAndBillIdMap(Map<Long, Long> transferEntryIdAndBillIdMap) {
        this.transferEntryIdAndBillIdMap = transferEntryIdAndBillIdMap;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    @Override
    public String toString() {
        return "VMISettleParam{settleType=" + settleType + ", rows=" + transferEntryIdAndBillIdMap + ", param=" + param
            + "}";
    }
}
