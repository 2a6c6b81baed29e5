/*
 * Blocks a purchase order whose allow-overpay flag is off while some non-cancelled line would need
 * overpayment: a non-gift line priced at exactly zero, or a receipt quantity or amount ceiling
 * above the ordered quantity or tax-inclusive amount. preparePropertys names the header flag and
 * line fields that validate reads, so they are requested along with the base set. validate then
 * walks each bill's lines and reports each of the two problems at most once per bill, without a
 * row number.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.pm.enums.ChangeTypeEnum;

public class PurOrderBillAllowOverPayValidator extends AbstractValidator {
  private static final Log log = LogFactory.getLog(PurOrderBillAllowOverPayValidator.class);

  @Override
  public Set<String> preparePropertys() {
    Set<String> preparePropertys = super.preparePropertys();

    preparePropertys.add("receivebaseqtyup");
    preparePropertys.add("baseqty");

    preparePropertys.add("amountup");
    preparePropertys.add("amountandtax");
    preparePropertys.add("ispresent");
    preparePropertys.add("price");
    preparePropertys.add("isallowoverpay");
    preparePropertys.add("entrychangetype");

    return preparePropertys;
  }

  @Override
  public void validate() {
    for (final ExtendedDataEntity data : this.getDataEntities()) {
      DynamicObject bill = data.getDataEntity();

      // A bill that already allows overpayment needs neither check, so it is skipped before its
      // lines are read; a bill with no lines is skipped as well.
      boolean isAllowOverPay = bill.getBoolean("isallowoverpay");
      if (isAllowOverPay) {
        continue;
      }
      DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
      boolean hasPriceErrorCode = false; // 是否有价格错误
      boolean hasUpQtyOrAmountErrorCode = false; // 是否有上限数量或上限金额错误
      if (entrys == null || entrys.size() <= 0) continue;

      // Each flag, once set, turns its check off for the rest of the bill, so a bill gets at most
      // two messages, and the loop stops early once both are set.
      for (int i = 0; i < entrys.size(); i++) {
        DynamicObject entry = entrys.get(i);
        if (hasPriceErrorCode && hasUpQtyOrAmountErrorCode) {
          break;
        }

        // 变更类型是取消的不校验
        String changeType = entry.getString("entrychangetype");
        // Lines whose change type equals the cancel value are left out of both checks.
        if (changeType != null && ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
          continue;
        }

        if (!hasPriceErrorCode) {
          BigDecimal price = entry.getBigDecimal("price");
          boolean isPresent = entry.getBoolean("ispresent");

          // compareTo is used instead of equals, so a zero of any scale, such as 0.00, counts as
          // zero; a gift line or a null price passes this check.
          if (!isPresent && price != null && BigDecimal.ZERO.compareTo(price) == 0) {
            addErrorMessage(
                data,
                ResManager.loadKDString(
                    "物料明细赠品为否并且单价为0，允许超额付款应该为是，请修改。",
                    "PurOrderBillAllowOverPayValidator_1",
                    "scmc-pm-opplugin"));
            hasPriceErrorCode = true;
          }
        }

        if (!hasUpQtyOrAmountErrorCode) {
          BigDecimal baseQty = entry.getBigDecimal("baseqty");
          BigDecimal receiveBaseQtyUp = entry.getBigDecimal("receivebaseqtyup");
          BigDecimal amountUp = entry.getBigDecimal("amountup");
          BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
          // Either ceiling strictly above its base raises the error: baseqty 100 with
          // receivebaseqtyup 110 fails, while 100 against 100 passes; a null on either side of a
          // comparison skips that half only.
          if ((baseQty != null && receiveBaseQtyUp != null && receiveBaseQtyUp.compareTo(baseQty) > 0)
              || (amountUp != null && amountAndTax != null && amountUp.compareTo(amountAndTax) > 0)) {
            addErrorMessage(
                data,
                ResManager.loadKDString(
                    "物料明细收货上限数量大于数量或上限金额大于价税合计时，允许超额付款应该为是，请修改。",
                    "PurOrderBillAllowOverPayValidator_0",
                    "scmc-pm-opplugin"));
            hasUpQtyOrAmountErrorCode = true;
          }
        }
      }
    }
  }
}
