package kd.scmc.pm.vmi.business.pojo;

/**
 * VMI结算模型 (pm_vmisettlemodel) of one source entity: the rule that pushes its bills to transfer bills, the
 * entities of the two virtual bills a settlement makes, and whether the transfer bill's audit quotes prices.
 */
public class VMISettleModelInfo {
    private final String srcBillEntity;
    private final String vmiSettleSrcBillEntity;
    private final String purInBillEntity;
    private final String toTransferBillRuleID;
    private final boolean isQuotePrice;

    public VMISettleModelInfo(String srcBillEntity, String vmiSettleSrcBillEntity, String purInBillEntity,
        String toTransferBillRuleID, boolean isQuotePrice) {
        this.srcBillEntity = srcBillEntity;
        this.vmiSettleSrcBillEntity = vmiSettleSrcBillEntity;
        this.purInBillEntity = purInBillEntity;
        this.toTransferBillRuleID = toTransferBillRuleID;
        this.isQuotePrice = isQuotePrice;
    }

    /** 结算源单实体: the entity of the virtual inventory-adjustment bill, the bill the settlement writes its stock change on. */
    public String getVMISettleSrcBillEntity() {
        return vmiSettleSrcBillEntity;
    }

    /** 虚拟采购入库单实体 */
    public String getPurInBillEntity() {
        return purInBillEntity;
    }

    /** 源单下推物权转移单的转换规则 */
    public String getToTransferBillRuleID() {
        return toTransferBillRuleID;
    }

    /** 物权转移单审核时是否报价 */
    public boolean getIsQuotePrice() {
        return isQuotePrice;
    }

    @Override
    public String toString() {
        return srcBillEntity + "{inv=" + vmiSettleSrcBillEntity + ", purin=" + purInBillEntity + ", rule="
            + toTransferBillRuleID + ", quote=" + isQuotePrice + "}";
    }
}
