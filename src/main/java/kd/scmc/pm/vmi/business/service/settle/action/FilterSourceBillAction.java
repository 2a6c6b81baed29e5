/*
 * Drops from the run each transfer bill that is not audited, or that has a line with no settle
 * org. The reason goes into the bill's settle record through fail, which also takes the bill and
 * its rows out of the shared context. Audit status is read from the database in one query, not
 * from the loaded bills. A bill that fails here is never pushed by the later steps.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;

/**
 * 过滤源单: only audited transfer bills whose lines all have a settle org are settled; the others fail.
 */
public class FilterSourceBillAction extends AbstractVMISettleAction {

    public FilterSourceBillAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        super(context, settleRecordInfoMap);
    }

    @Override
    public void doAction() {
        List<Object> billIds = new ArrayList<>();
        context.getTransferBill().forEach(bill -> billIds.add(bill.getPkValue()));
        Set<Object> audited = new HashSet<>();
        // One query covers every bill of the run. Only ids returned with billstatus C go into
        // audited, and every other bill is treated as not audited, as the message below says.
        QueryServiceHelper.query("pm_transferbill", "id",
            new QFilter[] {new QFilter("id", "in", billIds), new QFilter("billstatus", "=", "C")})
            .forEach(row -> audited.add(row.get("id")));
        // The loop runs over a copy because fail removes the bill from context.getTransferBill(),
        // which would otherwise change the list while it is being looped over.
        for (DynamicObject bill : new ArrayList<>(context.getTransferBill())) {
            Long billId = (Long)bill.getPkValue();
            if (!audited.contains(billId)) {
                fail(billId, String.format(ResManager.loadKDString("物权转移单 %1$s 未审核，不能结算。",
                    "FilterSourceBillAction_0", "scmc-pm-vmi"), bill.getString("billno")));
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                if (entry.getDynamicObject("entrysettleorg") == null) {
                    fail(billId, String.format(ResManager.loadKDString("物权转移单 %1$s 第%2$s行结算组织为空，不能结算。",
                        "FilterSourceBillAction_1", "scmc-pm-vmi"), bill.getString("billno"), entry.getInt("seq")));
                    // One message per bill is enough. The bill has already left the run, so
                    // checking its further lines would only repeat the failure.
                    break;
                }
            }
        }
    }
}
