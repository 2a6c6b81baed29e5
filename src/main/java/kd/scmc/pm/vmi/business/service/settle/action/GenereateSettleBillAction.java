/*
 * Makes the virtual bills from the rows still left in the shared entry -> bill map, one entity at
 * a time, and records the bills made and the pks saved. AddVirtualBillInfoAction and the submit
 * and audit steps read those. Because fail shrinks that map, a bill that fails on the purchase-in
 * entity is not pushed to the adjustment entity. A failed push fails every remaining bill and ends
 * the step, so no later entity is made.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.scmc.pm.business.helper.BotpHepler;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;

/**
 * 生成结算单: pushes the lines being settled to the virtual purchase-in bill and then to the virtual adjustment
 * bill (each by the default rule from pm_transferbill), gives their lines this run's quantities and saves them.
 * The bills of lines whose push or save fails fail.
 */
public class GenereateSettleBillAction extends AbstractVMISettleAction {

    public GenereateSettleBillAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        super(context, settleRecordInfoMap);
    }

    @Override
    public void doAction() {
        String format = ResManager.loadKDString("生成%1$s失败：%2$s", "GenereateSettleBillAction_0", "scmc-pm-vmi");
        // The map is read again on each pass because the first entity's failures may have removed
        // rows from it.
        for (String entity : context.getVirtualBillEntities()) {
            Map<Long, Long> rows = context.getTransferEntryIdAndBillIdMap();
            // The step returns rather than continuing, because rows only ever shrink, so a later
            // entity would find the map empty too.
            if (rows.isEmpty()) {
                return;
            }
            List<DynamicObject> bills = new ArrayList<>();
            ConvertOperationResult pushResult = BotpHepler.push(rows, null, "pm_transferbill", entity, null, bills);
            if (!pushResult.isSuccess()) {
                // The HashSet fails each bill once even when it has many rows. Returning here
                // means the adjustment entity is made for no bill.
                new HashSet<>(rows.values()).forEach(billId -> fail(billId, String.format(format, entity, pushResult.getMessage())));
                return;
            }
            for (DynamicObject bill : bills) {
                for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                    // The key is the transfer entry id the line was pushed from. qty, baseqty and
                    // auxqty are then set to the amounts left to settle. For example, qty 10 with
                    // joinqty 4 gives 6.
                    Map<String, BigDecimal> qtys = context.getCurrentSettleQtys().get(row.getLong("srcbillentryid"));
                    if (qtys != null) {
                        qtys.forEach(row::set);
                    }
                }
            }
            OperationResult saved = OperateHelper.invokeBillOp("save", entity, bills.toArray(new DynamicObject[0]));
            // The loop runs over a copy because failed bills are removed from bills inside it.
            for (DynamicObject bill : new ArrayList<>(bills)) {
                if (!saved.getSuccessPkIds().contains(bill.getPkValue())) {
                    bills.remove(bill);
                    // Every line of an unsaved bill fails the transfer bill it came from. Its rows
                    // leave the map, so the next entity does not push them.
                    bill.getDynamicObjectCollection("billentry").forEach(row -> fail(row.getLong("srcbillid"),
                        String.format(format, entity, saved.getMessage())));
                }
            }
            // Only saved bills are kept. Their pks seed passedPkIds, which operateVirtualBills
            // narrows at submit and then at audit.
            context.getVirtualBills().put(entity, bills);
            context.getPassedPkIds().put(entity, new ArrayList<>(saved.getSuccessPkIds()));
        }
    }
}
