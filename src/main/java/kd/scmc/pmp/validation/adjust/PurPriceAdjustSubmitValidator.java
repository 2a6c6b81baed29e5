/*
 * Checks each adjustment row of a purchase price adjustment bill before submit and adds one
 * message per broken rule, labelled with the row's seq. The bill's istax flag decides whether the
 * tax-inclusive or the tax-exclusive adjusted price is required. The adjusted ceiling must not be
 * below the floor, and a positive tax-inclusive price must lie inside whichever limits are
 * positive. The effective date must not be later than the expiry date. Rules are checked
 * independently, so one row can yield several messages and later rows are still checked.
 */
package kd.scmc.pmp.validation.adjust;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 描述
 * 		采购价格调整单提交校验器
 *
 */
public class PurPriceAdjustSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for(ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            boolean istax = bill.getBoolean("istax");
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("priceentryentity");
            // A bill whose adjustment collection is null or empty gets no messages here.
            if(entries != null && entries.size() > 0) {
                for(DynamicObject entry : entries) {
                    // Both adjusted prices are read regardless of istax. Only the one matching the
                    // flag is required, but the tax-inclusive one is also used for the limit
                    // checks further down.
                    BigDecimal priceandtax = entry.getBigDecimal("adjpriceandtax");
                    BigDecimal price = entry.getBigDecimal("adjprice");
                    //含税时必须录入含税单价，不含税时必须录入单价
                    if(istax) {
                        // A null or zero value counts as not entered; compareTo ignores scale, so
                        // 0.00 is treated as zero too.
                        if(priceandtax == null || BigDecimal.ZERO.compareTo(priceandtax) == 0) {
                            String msg = String.format(ResManager.loadKDString("请填写“调整明细单据体”第%s行：“含税单价”。",
                                    "PurPriceAdjustSubmitValidator_3",
                                    "scmc-pm-opplugin",
                                    new Object[0]), entry.getInt("seq"));
                            // addMessage records the error against this bill and the loop carries
                            // on, so every failing row of a bill is reported together.
                            this.addMessage(dataEntity, msg);
                        }
                    } else {
                        // When istax is false the tax-exclusive price is required instead, and the
                        // tax-inclusive price may stay empty.
                        if(price == null || BigDecimal.ZERO.compareTo(price) == 0) {
                            String msg = String.format(ResManager.loadKDString("请填写“调整明细单据体”第%s行：“单价”。",
                                    "PurPriceAdjustSubmitValidator_2",
                                    "scmc-pm-opplugin",
                                    new Object[0]), entry.getInt("seq"));
                            this.addMessage(dataEntity, msg);
                        }
                    }
                    //最高限价不能小于最低限价
                    BigDecimal priceFloor = entry.getBigDecimal("adjpricefloor");
                    BigDecimal priceCeiling = entry.getBigDecimal("adjpriceceiling");
                    // A ceiling of zero means no ceiling, so the floor is compared only against a
                    // positive ceiling. Floor 10 with ceiling 8 adds this message; floor 10 with
                    // ceiling 0 does not.
                    if (priceCeiling.compareTo(BigDecimal.ZERO) > 0 && priceFloor.compareTo(priceCeiling) > 0) {
                        String msg = String.format(ResManager.loadKDString("调整明细第%s行最高限价必须大于等于最低限价。",
                                "PurPriceAdjustSubmitValidator_0",
                                "scmc-pm-opplugin",
                                new Object[0]), entry.getInt("seq"));
                        this.addMessage(dataEntity, msg);
                    }

                    // The range checks run only for a positive tax-inclusive price, so a zero
                    // price that already failed the required-price check is not also reported
                    // here. With floor 10 and ceiling 11, a price of 9 trips the floor message and
                    // 12 the ceiling message; a zero floor or ceiling disables its side.
                    if (priceandtax != null && BigDecimal.ZERO.compareTo(priceandtax) < 0) {
                        //含税单价大于等于最低限价
                        if (priceFloor.compareTo(BigDecimal.ZERO) > 0 && priceandtax.compareTo(priceFloor) < 0) {
                            String msg = String.format(ResManager.loadKDString("调整明细第%s行含税单价必须大于等于最低限价。",
                                    "PurPriceAdjustSubmitValidator_4",
                                    "scmc-pm-opplugin",
                                    new Object[0]), entry.getInt("seq"));
                            this.addMessage(dataEntity, msg);
                        }
                        //含税单价小于等于最高限价
                        if (priceCeiling.compareTo(BigDecimal.ZERO) > 0 && priceandtax.compareTo(priceCeiling) > 0) {
                            String msg = String.format(ResManager.loadKDString("调整明细第%s行含税单价必须小于等于最高限价。",
                                    "PurPriceAdjustSubmitValidator_5",
                                    "scmc-pm-opplugin",
                                    new Object[0]), entry.getInt("seq"));
                            this.addMessage(dataEntity, msg);
                        }
                    }

                    //价格生效日期不能大于失效日期
                    Date priceEffDate = entry.getDate("adjpriceeffectdate");
                    Date priceExpDate = entry.getDate("adjpriceexpirydate");
                    // A missing date on either side skips the check, and after() is strict, so
                    // equal effective and expiry dates pass.
                    if (priceExpDate != null && priceEffDate != null && priceEffDate.after(priceExpDate)) {
                        String msg = String.format(ResManager.loadKDString("调整明细第%s行价格生效日期需小于等于价格失效日期。",
                                "PurPriceAdjustSubmitValidator_1",
                                "scmc-pm-opplugin",
                                new Object[0]), entry.getInt("seq"));
                        this.addMessage(dataEntity, msg);
                    }

                }
            }
        }
    }
}
