/*
 * Checks purchase order bills against their price list and their material rows, recording each
 * problem as an Error-level message on the bill being checked. preparePropertys names the header
 * and row fields to load, and validate reads them. For each bill with an organization, validate
 * compares the price list's supplier, validity window and purchasing organization with the bill.
 * It then checks every row: expense-type lines need an expense item, and for submitted or audited
 * bills an enabled amount cap may not fall below the tax-inclusive total.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 物料其他相关字段校验
 */
public class PoOtherValidator extends AbstractValidator {

  /**
   * Lists the fields the platform must load before validate() runs. Any field read below but not
   * listed here may be absent from the bill.
   */
  @Override
  public Set<String> preparePropertys() {
    Set<String> preparePropertys = super.preparePropertys();
    // When CommonUtils.isNull reports the inherited set as null or empty, a new set is used so the
    // adds below always have a target.
    if (CommonUtils.isNull(preparePropertys)) {
      preparePropertys = new HashSet<>();
    }
    // Header fields used by the price list checks and the status test.
    preparePropertys.add("org");
    preparePropertys.add("billno");
    preparePropertys.add("biztime");
    preparePropertys.add("pricelist");
    preparePropertys.add("supplier");
    preparePropertys.add("billstatus");

    // Row fields of billentry used by the per-row checks.
    preparePropertys.add("linetype");
    preparePropertys.add("expenseitem");
    preparePropertys.add("amountandtax");
    preparePropertys.add("iscontrolamountup");
    preparePropertys.add("amountup");
    return preparePropertys;
  }

  @Override
  public void validate() {
    // Bills are checked independently, and one bill can collect several messages because no check
    // stops the others.
    for (ExtendedDataEntity data : this.getDataEntities()) {
      DynamicObject bill = data.getDataEntity();
      DynamicObject org = bill.getDynamicObject("org");
      // A bill with no organization is skipped entirely, including all of its row checks.
      if (org == null) {
        continue;
      }
      // biztime is read only in the validity window check.
      Date bizTime = bill.getDate("biztime");
      DynamicObject pricelist = bill.getDynamicObject("pricelist");
      DynamicObject supplier = bill.getDynamicObject("supplier");
      String billStatus = bill.getString("billstatus");
      // 价目表校验
      if (pricelist != null) {
        // Without a supplier on the price list, both the supplier check and the date check are
        // skipped.
        DynamicObject priceSupplier =
            pricelist.getDynamicObject("supplierid");
        if (priceSupplier != null) {
          // 供应商一致性校验
          if (supplier == null || !priceSupplier.getPkValue().equals(supplier.getPkValue())) {
            String tipMsg =
                String.format(
                    ResManager.loadKDString(
                        "“价目表”供应商与“订货供应商”不一致。", "PoOtherValidator_0", "scmc-pm-opplugin"));
            addMessage(data, tipMsg, ErrorLevel.Error);
          }

          // 生效失效日期范围
          DynamicObjectCollection priceEntry =
              pricelist.getDynamicObjectCollection("priceentryentity");
          // The loop narrows these to the window shared by every price row: effectDate keeps the
          // latest effect date and expiryDate the earliest expiry date. For example, rows valid
          // from day 1 to day 30 and from day 10 to day 50 give a window from day 10 to day 30.
          Date effectDate = null;
          Date expiryDate = null;
          for (DynamicObject entry : priceEntry) {
            if (effectDate == null
                || effectDate.compareTo(entry.getDate("priceeffectdate")) < 0) {
              effectDate = entry.getDate("priceeffectdate");
            }
            if (expiryDate == null
                || expiryDate.compareTo(entry.getDate("priceexpirydate")) > 0) {
              expiryDate = entry.getDate("priceexpirydate");
            }
          }
          // A price list without price rows has no dates to check the order date against.
          if (effectDate != null && (bizTime.compareTo(effectDate) < 0 || bizTime.compareTo(expiryDate) > 0)) {
            String tipMsg =
                String.format(
                    ResManager.loadKDString(
                        "“订单日期”不在“价目表”生效日期和失效日期范围内。", "PoOtherValidator_1", "scmc-pm-opplugin"));
            addMessage(data, tipMsg, ErrorLevel.Error);
          }
        }

        // This check runs whenever a price list is set, even when the price list has no supplier.
        if (!org.getPkValue()
            .equals(
                pricelist
                    .getDynamicObject("org")
                    .getPkValue())) { // 价目表采购组织，单据采购组织
          String tipMsg =
              String.format(
                  ResManager.loadKDString(
                      "“价目表”采购组织与单据的“采购组织”不一致。", "PoOtherValidator_4", "scmc-pm-opplugin"));
          addMessage(data, tipMsg, ErrorLevel.Error);
        }
      }
      DynamicObjectCollection entrys =
          bill.getDynamicObjectCollection("billentry");
      // Messages show row numbers counted from one, so index 0 is reported as row 1.
      for (int i = 0; i < entrys.size(); i++) {
        DynamicObject entry = entrys.get(i);
        // 费用项目行类型校验
        DynamicObject lineType = entry.getDynamicObject("linetype");
        if (lineType != null) {
          // A row counts as an expense line when its line type's service attribute points to the
          // er_expenseitemedit entity. This runs one query per row.
          QFilter pkQfilter = new QFilter("id", "=", lineType.getPkValue());
          QFilter expenseItemQfilter =
              new QFilter("serviceattribute.entity.number", "=", "er_expenseitemedit");
          boolean isExist =
              QueryServiceHelper.exists("bd_linetype", new QFilter[] {pkQfilter, expenseItemQfilter});
          // The message needs both conditions: the line type must resolve to an expense item type,
          // and the row must have no expense item.
          if (isExist && entry.get("expenseitem") == null) {
            String tipMsg =
                String.format(
                    ResManager.loadKDString(
                        "物料明细第%1$s行，行类型为费用项目，费用项目不能为空。",
                        "PoOtherValidator_2",
                        "scmc-pm-opplugin"),
                    (i + 1));
            addMessage(data, tipMsg, ErrorLevel.Error);
          }
        }

        // 上限金额不能小于价税合计
        if (StatusEnum.AUDIT.getValue().equals(billStatus)
            || StatusEnum.SUBMIT.getValue().equals(billStatus)) {
          // Only bills whose status is submitted or audited reach this check, so a bill in any
          // other status is saved without it.
          BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
          BigDecimal amountup = entry.getBigDecimal("amountup");
          // The cap is compared only when iscontrolamountup is set. For example, a cap of 100
          // against a total of 120 raises the error, while a cap equal to the total passes.
          if (entry.getBoolean("iscontrolamountup") && amountup.compareTo(amountAndTax) < 0) {
            String tipMsg =
                String.format(
                    ResManager.loadKDString(
                        "物料明细第%1$s行，上限金额不能小于价税合计。", "PoOtherValidator_3", "scmc-pm-opplugin"),
                    (i + 1));
            addMessage(data, tipMsg, ErrorLevel.Error);
          }
        }
      }
    }
  }
}
