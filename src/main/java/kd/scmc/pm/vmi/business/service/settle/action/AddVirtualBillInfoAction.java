package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;

/**
 * 把虚拟结算单信息填入结算记录: each record entry names the virtual bills (and their lines) made from its transfer
 * bill line, so that later failures and reverse and retry find the record of a virtual bill.
 */
public class AddVirtualBillInfoAction extends AbstractVMISettleAction {

    public AddVirtualBillInfoAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        super(context, settleRecordInfoMap);
    }

    @Override
    public void doAction() {
        context.getVirtualBills().forEach((entity, bills) -> {
            String prefix = entity.equals(context.getPurInEntity()) ? VMISettleRecordEntryInfo.PURINBILL
                : VMISettleRecordEntryInfo.INVBILL;
            for (DynamicObject bill : bills) {
                for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                    VMISettleRecordInfo record = settleRecordInfoMap.get(row.getLong("srcbillid"));
                    VMISettleRecordEntryInfo info = record == null ? null : record.getEntryInfos().get(row.getLong("srcbillentryid"));
                    if (info != null) {
                        info.setVirtualBill(prefix, entity, bill, row);
                    }
                }
            }
        });
    }
}
