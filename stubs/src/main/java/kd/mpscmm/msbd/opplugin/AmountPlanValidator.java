// Stand-in for the sibling module's kd.mpscmm.msbd.opplugin.AmountPlanValidator: checks a bill's payment plan. The
// validation map names the fields: "planentry" (the plan's entry), "planamount" (a plan row's amount), "billentry"
// (the bill's lines) and "billamount" (a line's amount). The plan rows of a bill that has any must add up to the
// sum of its line amounts.
package kd.mpscmm.msbd.opplugin;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public class AmountPlanValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        for (Object field : getValidation().values()) {
            fields.add(String.valueOf(field));
        }
        return fields;
    }

    @Override
    public void validate() {
        Map<String, Object> fields = getValidation();
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject bill = data.getDataEntity();
            if (bill.getDynamicObjectCollection((String) fields.get("planentry")).isEmpty()) {
                continue;
            }
            BigDecimal planned = sum(bill, fields.get("planentry"), fields.get("planamount"));
            BigDecimal total = sum(bill, fields.get("billentry"), fields.get("billamount"));
            if (planned.compareTo(total) != 0) {
                addMessage(data, String.format("付款计划金额合计%1$s不等于价税合计%2$s。", planned, total), ErrorLevel.Error);
            }
        }
    }

    private static BigDecimal sum(DynamicObject bill, Object entry, Object field) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection((String) entry)) {
            sum = sum.add(row.getBigDecimal((String) field));
        }
        return sum;
    }
}
