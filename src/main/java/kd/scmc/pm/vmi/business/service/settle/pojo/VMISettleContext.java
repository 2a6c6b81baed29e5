package kd.scmc.pm.vmi.business.service.settle.pojo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * 结算上下文 of the transfer bills of one source entity, shared by the settle actions in their order: the bills and
 * rows still being settled, this run's quantities per row, and the virtual bills made, by entity.
 */
public class VMISettleContext {
    private List<DynamicObject> transferBill;
    private VMISettleTypeEnum settleType;
    private Map<Long, Long> transferEntryIdAndBillIdMap;
    private VMISettleModelInfo settleModelInfo;
    private Map<String, Object> paramMap;
    private String invInEntity;
    private String purInEntity;
    /** 本次结算数量: transfer entry id -> quantity field (qty, baseqty, auxqty) -> quantity */
    private final Map<Long, Map<String, BigDecimal>> currentSettleQtys = new HashMap<>();
    /** 虚拟单: entity -> the bills made */
    private final Map<String, List<DynamicObject>> virtualBills = new LinkedHashMap<>();
    /** entity -> pks of the virtual bills that passed the last step (save, submit, audit) */
    private final Map<String, List<Object>> passedPkIds = new HashMap<>();

    public List<DynamicObject> getTransferBill() {
        return transferBill;
    }

    public void setTransferBill(List<DynamicObject> transferBill) {
        this.transferBill = transferBill;
    }

    public void setSettleType(VMISettleTypeEnum settleType) {
        this.settleType = settleType;
    }

    /** The rows still being settled: transfer entry id -> transfer bill id. */
    public Map<Long, Long> getTransferEntryIdAndBillIdMap() {
        return transferEntryIdAndBillIdMap;
    }

    public void setTransferEntryIdAndBillIdMap(Map<Long, Long> transferEntryIdAndBillIdMap) {
        this.transferEntryIdAndBillIdMap = transferEntryIdAndBillIdMap;
    }

    public void setSettleModelInfo(VMISettleModelInfo settleModelInfo) {
        this.settleModelInfo = settleModelInfo;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public void setInvInEntity(String invInEntity) {
        this.invInEntity = invInEntity;
    }

    public String getPurInEntity() {
        return purInEntity;
    }

    public void setPurInEntity(String purInEntity) {
        this.purInEntity = purInEntity;
    }

    /** The virtual bill entities in the order they are made and operated: purchase-in, then adjustment. */
    public List<String> getVirtualBillEntities() {
        return Arrays.asList(purInEntity, invInEntity);
    }

    public Map<Long, Map<String, BigDecimal>> getCurrentSettleQtys() {
        return currentSettleQtys;
    }

    public Map<String, List<DynamicObject>> getVirtualBills() {
        return virtualBills;
    }

    public Map<String, List<Object>> getPassedPkIds() {
        return passedPkIds;
    }

    /** Takes a transfer bill and its rows out of this run. */
    public void removeTransferBill(Long billId) {
        transferBill.removeIf(bill -> billId.equals(bill.getPkValue()));
        transferEntryIdAndBillIdMap.values().removeIf(billId::equals);
    }
}
