package kd.scmc.pm.vmi.business.helper;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleLogInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.common.enums.VMISettleOpEnum;

/**
 * 结算日志 (pm_vmisettlelog): one row per settle, reverse or retry run, its entry rows the transfer bills covered.
 */
public class VMISettleLogHelper {
    private static final String LOG = "pm_vmisettlelog";

    /** A new log of the operation, its parameter the settle param as JSON. */
    public static VMISettleLogInfo buildLogInfoBySettleParam(VMISettleParam param, VMISettleOpEnum op) {
        String settleType = param == null || param.getSettleType() == null ? null : param.getSettleType().getValue();
        return new VMISettleLogInfo(new Date(), settleType, op.getValue(), SerializationUtils.toJsonString(param));
    }

    /** Records the transfer bills (bill no -> id) the log covers. */
    public static void addTransferBillInfo(VMISettleLogInfo logInfo, DynamicObject[] transferBills) {
        Map<String, Long> billNoAndIds = new LinkedHashMap<>();
        for (DynamicObject bill : transferBills) {
            billNoAndIds.put(bill.getString("billno"), (Long)bill.getPkValue());
        }
        logInfo.setTransferBillNoAndBillIdMap(billNoAndIds);
    }

    /** A reverse log of the lots (their numbers as JSON), of the records' settle type and transfer bills. */
    public static VMISettleLogInfo buildSettleLog(String[] lotNos, DynamicObject[] records) {
        return buildSettleLog(lotNos, records, VMISettleOpEnum.REVERSE);
    }

    /** A log of the operation on the lots (their numbers as JSON), of the records' settle type and transfer bills. */
    public static VMISettleLogInfo buildSettleLog(String[] lotNos, DynamicObject[] records, VMISettleOpEnum op) {
        String settleType = null;
        Map<String, Long> billNoAndIds = new LinkedHashMap<>();
        for (DynamicObject record : records) {
            settleType = record.getString("settletype");
            record.getDynamicObjectCollection("billentry")
                .forEach(row -> billNoAndIds.put(row.getString("srcbillnumber"), row.getLong("srcbillid")));
        }
        VMISettleLogInfo logInfo = new VMISettleLogInfo(new Date(), settleType, op.getValue(),
            SerializationUtils.toJsonString(lotNos));
        logInfo.setTransferBillNoAndBillIdMap(billNoAndIds);
        return logInfo;
    }

    public static void save(List<VMISettleLogInfo> logInfos) {
        DynamicObject[] logs = new DynamicObject[logInfos.size()];
        for (int i = 0; i < logs.length; i++) {
            VMISettleLogInfo info = logInfos.get(i);
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG);
            log.set("settletime", info.getSettleTime());
            log.set("settletype", info.getSettleType());
            log.set("optype", info.getOpType());
            log.set("settleparam", info.getParam());
            log.set("settleresult", info.getSettleResult());
            log.set("settlelogtag", String.join("\n", info.getSettleLogTags()));
            info.getTransferBillNoAndBillIdMap().forEach((billNo, billId) -> {
                DynamicObject row = log.getDynamicObjectCollection("billentry").addNew();
                row.set("transferbillno", billNo);
                row.set("transferbillid", billId);
            });
            logs[i] = log;
        }
        SaveServiceHelper.save(logs);
    }
}
