package kd.scmc.pm.vmi.business.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**
 * 结算记录 (pm_vmisettlerecord): one record per transfer bill and settle lot (settlelotno), its entries the
 * transfer bill lines with the virtual bills made from them. Record maps are keyed by transfer bill id.
 */
public class VMISettleRecordHelper {
    private static final String RECORD = "pm_vmisettlerecord";
    private static final String[] VIRTUAL_BILLS = {VMISettleRecordEntryInfo.PURINBILL, VMISettleRecordEntryInfo.INVBILL};

    /**
     * New records of the transfer bills, one settle lot for all of them; the record ids are given now, so that a
     * result can name them before the records are saved.
     */
    public static Map<Long, VMISettleRecordInfo> buildTransferBillInfo4Record(List<DynamicObject> transferBills,
        VMISettleParam param) {
        String lotNo = "VMI" + DB.genLongId("t_pm_vmisettlelot");
        Map<Long, VMISettleRecordInfo> records = new LinkedHashMap<>();
        for (DynamicObject bill : transferBills) {
            VMISettleRecordInfo record = new VMISettleRecordInfo(DB.genLongId("t_pm_vmisettlerecord"), lotNo,
                param.getSettleType().getValue(), null);
            DynamicObject srcBillForm = bill.getDynamicObject("srcbillform");
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                VMISettleRecordEntryInfo info = new VMISettleRecordEntryInfo();
                info.set("srcbillform", srcBillForm == null ? null : srcBillForm.getPkValue());
                info.set("srcbillid", bill.getPkValue());
                info.set("srcbillnumber", bill.getString("billno"));
                info.set("srcbillentryid", entry.getPkValue());
                record.getEntryInfos().put((Long)entry.getPkValue(), info);
            }
            records.put((Long)bill.getPkValue(), record);
        }
        return records;
    }

    /** Writes the message and the result into the records of the transfer bills; a null map is left alone. */
    public static void addExceptionMsg(Map<Long, VMISettleRecordInfo> records, Collection<Long> billIds, String msg,
        VMISettleResultEnum result) {
        if (records == null || billIds == null) {
            return;
        }
        for (Long billId : new HashSet<>(billIds)) {
            VMISettleRecordInfo record = records.get(billId);
            if (record != null) {
                record.addSettledetails(msg);
                record.setSelttleResult(result);
            }
        }
    }

    /** Writes each virtual bill's message (by virtual bill id) and the result into the records naming that bill. */
    public static void addTargetBillOpFailMsg(Map<Long, VMISettleRecordInfo> records, Map<Long, String> billMsgs,
        VMISettleResultEnum result) {
        if (records == null || CommonUtils.isNull(billMsgs)) {
            return;
        }
        for (VMISettleRecordInfo record : records.values()) {
            for (VMISettleRecordEntryInfo entry : record.getEntryInfos().values()) {
                for (String prefix : VIRTUAL_BILLS) {
                    String msg = billMsgs.get(entry.get(prefix + "id"));
                    if (msg != null && (record.getSettledetails() == null || !record.getSettledetails().contains(msg))) {
                        record.addSettledetails(msg);
                        record.setSelttleResult(result);
                    }
                }
            }
        }
    }

    /**
     * Reads the status of every virtual bill the records name; a bill that no longer exists is taken out of its
     * record entry (entity, id, number, status, entry id and seq).
     */
    public static Map<Long, VMISettleRecordInfo> updateRecordVirBillStatus(Map<Long, VMISettleRecordInfo> records) {
        for (String prefix : VIRTUAL_BILLS) {
            Map<String, Set<Object>> entityIds = new HashMap<>();
            records.values().forEach(r -> r.getEntryInfos().values().forEach(e -> {
                if (e.get(prefix + "id") != null) {
                    entityIds.computeIfAbsent((String)e.get(prefix + "entity"), k -> new HashSet<>()).add(e.get(prefix + "id"));
                }
            }));
            Map<Object, String> statuses = new HashMap<>();
            entityIds.forEach((entity, ids) -> QueryServiceHelper
                .query(entity, "id,billstatus", new QFilter[] {new QFilter("id", "in", ids)})
                .forEach(bill -> statuses.put(bill.get("id"), bill.getString("billstatus"))));
            records.values().forEach(r -> r.getEntryInfos().values().forEach(e -> {
                Object id = e.get(prefix + "id");
                if (id != null && statuses.containsKey(id)) {
                    e.set(prefix + "status", statuses.get(id));
                } else if (id != null) {
                    e.clearVirtualBill(prefix);
                }
            }));
        }
        return records;
    }

    /** Saves the records as new rows of pm_vmisettlerecord. */
    public static void saveVMIRecord(Map<Long, VMISettleRecordInfo> records) {
        if (CommonUtils.isNull(records)) {
            return;
        }
        DynamicObject[] objs = new DynamicObject[records.size()];
        int i = 0;
        for (VMISettleRecordInfo record : records.values()) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(RECORD);
            obj.set("id", record.getId());
            obj.set("settlelotno", record.getSettleLotNo());
            obj.set("settletype", record.getSettleType());
            obj.set("settleresult", record.getSelttleResult());
            obj.set("settledetails", record.getSettledetails());
            for (VMISettleRecordEntryInfo entry : record.getEntryInfos().values()) {
                DynamicObject row = obj.getDynamicObjectCollection("billentry").addNew();
                entry.getValues().forEach(row::set);
            }
            objs[i++] = obj;
        }
        SaveServiceHelper.save(objs);
    }
}
