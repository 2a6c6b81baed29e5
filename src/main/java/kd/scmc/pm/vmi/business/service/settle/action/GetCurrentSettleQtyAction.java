/*
 * Works out, for each line of the bills still in the run, how much is left to settle. Lines with
 * something left are stored in the context keyed by transfer entry id. GenereateSettleBillAction
 * copies these amounts into the virtual bill lines, and UpdateSettleRecordAction uses the keys to
 * tell which lines were settled in this run. Lines with nothing left are taken out of the entry ->
 * bill map, so they are never pushed.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;

/**
 * 获取本次结算数量: what is left to settle on each line, its quantity less the quantity settled before (join*). A
 * line with nothing left leaves the run; a bill with no line left fails.
 */
public class GetCurrentSettleQtyAction extends AbstractVMISettleAction {
    /** quantity field, settled quantity field */
    private static final String[][] QTY_FIELDS = {{"qty", "joinqty"}, {"baseqty", "joinbaseqty"}, {"auxqty", "joinauxqty"}};

    public GetCurrentSettleQtyAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        super(context, settleRecordInfoMap);
    }

    @Override
    public void doAction() {
        // The loop runs over a copy because fail removes the bill from the list being looped over.
        for (DynamicObject bill : new ArrayList<>(context.getTransferBill())) {
            boolean hasQty = false;
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                Map<String, BigDecimal> qtys = new HashMap<>();
                for (String[] field : QTY_FIELDS) {
                    // Each pair is worked out on its own, so qty 8 with joinqty 3 stores 5 under
                    // "qty".
                    qtys.put(field[0], entry.getBigDecimal(field[0]).subtract(entry.getBigDecimal(field[1])));
                }
                // Only the base quantity decides. For example, baseqty 5 with joinbaseqty 5 leaves
                // 0, so the line is dropped whatever the other two differences are.
                if (qtys.get("baseqty").signum() > 0) {
                    context.getCurrentSettleQtys().put((Long)entry.getPkValue(), qtys);
                    hasQty = true;
                } else {
                    context.getTransferEntryIdAndBillIdMap().remove(entry.getPkValue());
                }
            }
            // hasQty stays false when every line was dropped, or when the bill has no lines.
            if (!hasQty) {
                fail((Long)bill.getPkValue(), String.format(ResManager.loadKDString("物权转移单 %1$s 没有可结算的数量。",
                    "GetCurrentSettleQtyAction_0", "scmc-pm-vmi"), bill.getString("billno")));
            }
        }
    }
}
