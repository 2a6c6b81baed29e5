/*
 * Rejects purchase order lines that carry receipt tolerances while the matching control is
 * switched off. Non-zero early or late day allowances are errors when receipt time is not
 * controlled, and under- or over-receipt ratios are errors when receipt quantity is not
 * controlled. preparePropertys asks for the organization and the six line fields involved.
 * validate then checks every line of every bill and adds one error per offending field, naming the
 * line by its position.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class ReceiveInfoValidator extends AbstractValidator {
  @Override
  public Set<String> preparePropertys() {
    Set<String> preparePropertys = super.preparePropertys();
    // Starts an empty set when CommonUtils.isNull judges the base set absent, so the adds below
    // always have a set to go into.
    if (CommonUtils.isNull(preparePropertys)) {
      preparePropertys = new HashSet<>();
    }
    preparePropertys.add("org");
    preparePropertys.add("iscontrolday");
    preparePropertys.add("receivedayup");
    preparePropertys.add("receivedaydown");
    preparePropertys.add("iscontrolqty");
    preparePropertys.add("receiveratedown");
    preparePropertys.add("receiverateup");
    return preparePropertys;
  }

  @Override
  public void validate() {
    for (ExtendedDataEntity data : this.getDataEntities()) {
      DynamicObject bill = data.getDataEntity();
      DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

      // There is no early exit, so every line is checked and a single line can yield up to four
      // messages.
      for (int i = 0; i < entrys.size(); i++) {
        DynamicObject entry = entrys.get(i);
        // 控制收货时间为否时，不允许录入提前或延迟天数
        Boolean iscontrolday = entry.getBoolean("iscontrolday");
        // Only an explicit false triggers the day checks; both day fields are read as ints, so any
        // non-zero value, negative included, is reported separately.
        if (Boolean.FALSE.equals(iscontrolday)) {
          int receivedayup = entry.getInt("receivedayup");
          int receivedaydown = entry.getInt("receivedaydown");
          if (receivedayup != 0) {
            // i + 1 turns the zero-based index into the row number shown to the user, so the first
            // line reads as row 1.
            String tipMsg =
                String.format(
                    ResManager.loadKDString(
                        "物料明细第%1$s行，控制时间为否时，不需要录入允许提前天数。",
                        "ReceiveInfoValidator_0",
                        "scmc-pm-opplugin"),
                    (i + 1)); // 不需要录入允许提前天数
            addMessage(data, tipMsg, ErrorLevel.Error);
          }
          if (receivedaydown != 0) {
            String tipMsg =
                String.format(
                    ResManager.loadKDString(
                        "物料明细第%1$s行，控制时间为否时，不需要录入允许延迟天数。",
                        "ReceiveInfoValidator_1",
                        "scmc-pm-opplugin"),
                    (i + 1)); // 不需要录入允许延迟天数
            addMessage(data, tipMsg, ErrorLevel.Error);
          }
        }
        // 控制收货数量为否时，不允许录入欠收或超收比率
        Boolean iscontrolqty = entry.getBoolean("iscontrolqty");
        if (Boolean.FALSE.equals(iscontrolqty)) {
          BigDecimal receiveratedown = entry.getBigDecimal("receiveratedown");
          BigDecimal receiverateup = entry.getBigDecimal("receiverateup");
          // A ratio counts as entered whenever BigDecimalUtil.isNotBlank accepts it; the doubled
          // %% in the message leaves a single literal percent sign after String.format.
          if (BigDecimalUtil.isNotBlank(receiveratedown)) {
            String tipMsg =
                String.format(
                    ResManager.loadKDString(
                        "物料明细第%1$s行，控制收货数量为否时，不需要录入收货欠收比率(%%)。",
                        "ReceiveInfoValidator_2",
                        "scmc-pm-opplugin"),
                    (i + 1)); // 不需要录入收货欠收比率(%)
            addMessage(data, tipMsg, ErrorLevel.Error);
          }
          if (BigDecimalUtil.isNotBlank(receiverateup)) {
            String tipMsg =
                String.format(
                    ResManager.loadKDString(
                        "物料明细第%1$s行，控制收货数量为否时，不需要录入收货超收比率(%%)。",
                        "ReceiveInfoValidator_3",
                        "scmc-pm-opplugin"),
                    (i + 1)); // 不需要录入收货超收比率(%)
            addMessage(data, tipMsg, ErrorLevel.Error);
          }
        }
      }
    }
  }
}
