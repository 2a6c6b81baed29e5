package kd.scmc.pm.vmi.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
                record.setSettleResult(result);
            }
        }
    }

    /** Fails the record of the transfer bill: not every virtual bill is audited. */
    public static void addNotAuditedMsg(Map<Long, VMISettleRecordInfo> records, Long billId) {
        addExceptionMsg(records, Collections.singleton(billId),
            ResManager.loadKDString("虚拟结算单未全部审核。", "UpdateSettleRecordAction_0", "scmc-pm-vmi"),
            VMISettleResultEnum.SETTLEFAIL);
    }

    /** Writes each virtual bill's message (by virtual bill id) and the result into the records naming that bill. */
    public static void addTargetBillOpFailMsg(Map<Long, VMISettleRecordInfo> records, Map<Long, String> billMsgs,
        VMISettleResultEnum result) {
        if (records == null || CommonUtils.isNull(billMsgs)) {
            return;
        }
        for (VMISettleRecordInfo record : records.values()) {
            for (VMISettleRecordEntryInfo entry : record.getEntryInfos().values()) {
                for (String prefix : VMISettleRecordEntryInfo.VIRTUAL_BILLS) {
                    String msg = billMsgs.get(entry.get(prefix + "id"));
                    if (msg != null && (record.getSettledetails() == null || !record.getSettledetails().contains(msg))) {
                        record.addSettledetails(msg);
                        record.setSettleResult(result);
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
        Map<Object, String> statuses = new HashMap<>();
        buildEntityAndVBillIds(new ArrayList<>(records.values())).forEach((entity, ids) -> QueryServiceHelper
            .query(entity, "id,billstatus", new QFilter[] {new QFilter("id", "in", ids)})
            .forEach(bill -> statuses.put(bill.get("id"), bill.getString("billstatus"))));
        records.values().forEach(r -> r.getEntryInfos().values().forEach(e -> {
            for (String prefix : VMISettleRecordEntryInfo.VIRTUAL_BILLS) {
                Object id = e.get(prefix + "id");
                if (id != null && statuses.containsKey(id)) {
                    e.set(prefix + "status", statuses.get(id));
                } else if (id != null) {
                    e.clearVirtualBill(prefix);
                }
            }
        }));
        return records;
    }

    /** The ids of the virtual bills the records name, by entity; an entity no record names is absent. */
    public static Map<String, HashSet<Long>> buildEntityAndVBillIds(List<VMISettleRecordInfo> records) {
        Map<String, HashSet<Long>> entityIds = new HashMap<>();
        records.forEach(r -> r.getEntryInfos().values().forEach(e -> {
            for (String prefix : VMISettleRecordEntryInfo.VIRTUAL_BILLS) {
                Long id = (Long)e.get(prefix + "id");
                if (id != null && id != 0L) {
                    entityIds.computeIfAbsent((String)e.get(prefix + "entity"), k -> new HashSet<>()).add(id);
                }
            }
        }));
        return entityIds;
    }

    /** Saves the records as new rows of pm_vmisettlerecord. */
    public static void saveVMIRecord(Map<Long, VMISettleRecordInfo> records) {
        if (CommonUtils.isNull(records)) {
            return;
        }
        DynamicObject[] objs = new DynamicObject[records.size()];
        int i = 0;
        for (VMISettleRecordInfo record : records.values()) {
            objs[i] = BusinessDataServiceHelper.newDynamicObject(RECORD);
            objs[i].set("id", record.getId());
            write(record, objs[i++]);
        }
        SaveServiceHelper.save(objs);
    }

    /** Writes the records over their stored rows: result, details and the entries' values. */
    public static void updateVMIRecord(Map<Long, VMISettleRecordInfo> records) {
        if (CommonUtils.isNull(records)) {
            return;
        }
        Map<Object, VMISettleRecordInfo> byId = new HashMap<>();
        records.values().forEach(record -> byId.put(record.getId(), record));
        DynamicObject[] objs = BusinessDataServiceHelper.load(RECORD, "id,settleresult,settledetails,billentry",
            new QFilter[] {new QFilter("id", "in", byId.keySet())});
        for (DynamicObject obj : objs) {
            write(byId.get(obj.getPkValue()), obj);
        }
        SaveServiceHelper.save(objs);
    }

    private static void write(VMISettleRecordInfo record, DynamicObject obj) {
        obj.set("settlelotno", record.getSettleLotNo());
        obj.set("settletype", record.getSettleType());
        obj.set("settleresult", record.getSettleResult());
        obj.set("settledetails", record.getSettledetails());
        DynamicObjectCollection rows = obj.getDynamicObjectCollection("billentry");
        Map<Object, DynamicObject> rowsByEntryId = new HashMap<>();
        rows.forEach(row -> rowsByEntryId.put(row.get("srcbillentryid"), row));
        record.getEntryInfos().forEach((entryId, entry) -> {
            DynamicObject row = rowsByEntryId.containsKey(entryId) ? rowsByEntryId.get(entryId) : rows.addNew();
            VMISettleRecordEntryInfo.FIELDS.forEach(field -> row.set(field, entry.get(field)));
        });
    }

    /**
     * The records of the lots that pass the filter, a row per record entry: settlelotno, recordid and the
     * isintertransaction of the transfer bill the entry names (null when that bill is gone).
     */
    public static DataSet queryTransferBillAndRecord(String[] lotNos, QFilter settleResultFilter) {
        String algoKey = VMISettleRecordHelper.class.getName();
        DataSet records = QueryServiceHelper.queryDataSet(algoKey, RECORD,
            "id as recordid,settlelotno,billentry.srcbillid as srcbillid",
            new QFilter[] {new QFilter("settlelotno", "in", lotNos), settleResultFilter}, null);
        Set<Object> billIds = new HashSet<>();
        records.copy().forEach(row -> billIds.add(row.get("srcbillid")));
        DataSet bills = QueryServiceHelper.queryDataSet(algoKey, "pm_transferbill", "id,isintertransaction",
            new QFilter[] {new QFilter("id", "in", billIds)}, null);
        return records.join(bills, JoinType.LEFT).on("srcbillid", "id")
            .select(new String[] {"settlelotno", "recordid"}, new String[] {"isintertransaction"}).finish();
    }

    /** The records by settle lot. */
    public static Map<String, ArrayList<DynamicObject>> groupBySettle(DynamicObject[] records) {
        Map<String, ArrayList<DynamicObject>> lots = new LinkedHashMap<>();
        for (DynamicObject record : records) {
            lots.computeIfAbsent(record.getString("settlelotno"), k -> new ArrayList<>()).add(record);
        }
        return lots;
    }

    /**
     * The stored records of one lot by transfer bill id, their entries by transfer entry id. Each keeps its stored
     * result until the run changes it; a record already at the goal result needs nothing and is left out.
     */
    public static Map<Long, VMISettleRecordInfo> convertDynamic2Info(List<DynamicObject> records,
        VMISettleResultEnum goal) {
        Map<Long, VMISettleRecordInfo> infos = new LinkedHashMap<>();
        for (DynamicObject record : records) {
            if (goal.getValue().equals(record.getString("settleresult"))) {
                continue;
            }
            VMISettleRecordInfo info = new VMISettleRecordInfo((Long)record.getPkValue(),
                record.getString("settlelotno"), record.getString("settletype"), record.getString("settleresult"));
            for (DynamicObject row : record.getDynamicObjectCollection("billentry")) {
                VMISettleRecordEntryInfo entry = new VMISettleRecordEntryInfo();
                VMISettleRecordEntryInfo.FIELDS.stream().filter(field -> row.get(field) != null)
                    .forEach(field -> entry.set(field, row.get(field)));
                info.getEntryInfos().put(row.getLong("srcbillentryid"), entry);
                infos.put(row.getLong("srcbillid"), info);
            }
        }
        return infos;
    }
}
