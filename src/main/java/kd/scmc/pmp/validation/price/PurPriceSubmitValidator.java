/*
 * Checks each price row of a purchase price application bill on submit, as registered by
 * PurPriceSubmitOp, and records one message per broken rule labelled with the row's seq. Per row
 * it requires the price matching the bill's istax flag and checks the ceiling against the floor.
 * It also checks the tax-inclusive price against any positive limit, the effective and expiry
 * dates, and the from/to quantity range. For stair-priced rows it hands the floor, ceiling and
 * stair rows to PurStairPriceHelper.getCheckStairPrice and reports a nonzero result.
 */
package kd.scmc.pmp.validation.price;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.pmp.business.helper.PurStairPriceHelper;

/**
 * 描述
 * 		采购价格申请单提交校验器
 *
 */
public class PurPriceSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for(ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            boolean istax = bill.getBoolean("istax");
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("priceentryentity");
            // A bill whose price-entry collection is null or empty gets no messages here.
            if(entries != null && entries.size() > 0) {
                for(DynamicObject entry : entries) {
                    BigDecimal priceandtax = entry.getBigDecimal("priceandtax");
                    BigDecimal price = entry.getBigDecimal("price");
                    //含税时必须录入含税单价，不含税时必须录入单价
                    if(istax) {
                        // Only zero fails this test; compareTo ignores scale, so 0.00 fails as
                        // well.
                        if(BigDecimal.ZERO.compareTo(priceandtax) == 0) {
                            String msg = String.format(ResManager.loadKDString("请填写“价格明细单据体”第%s行：“含税单价”。",
                                    "PurPriceSubmitValidator_8",
                                    "scmc-pm-opplugin",
                                    new Object[0]), entry.getInt("seq"));
                            this.addMessage(dataEntity, msg);
                        }
                    } else {
                        // When istax is false the tax-exclusive price is the required one.
                        if(BigDecimal.ZERO.compareTo(price) == 0) {
                            String msg = String.format(ResManager.loadKDString("请填写“价格明细单据体”第%s行：“单价”。",
                                    "PurPriceSubmitValidator_9",
                                    "scmc-pm-opplugin",
                                    new Object[0]), entry.getInt("seq"));
                            this.addMessage(dataEntity, msg);
                        }
                    }
                    //最高限价不能小于最低限价
                    BigDecimal priceFloor = entry.getBigDecimal("pricefloor");
                    BigDecimal priceCeiling = entry.getBigDecimal("priceceiling");
                    // A ceiling of zero means no ceiling: floor 10 with ceiling 8 adds this
                    // message, floor 10 with ceiling 0 does not.
                    if (priceCeiling.compareTo(BigDecimal.ZERO) > 0 && priceFloor.compareTo(priceCeiling) > 0) {
                        String msg = String.format(ResManager.loadKDString("价格明细第%s行最高限价必须大于等于最低限价。",
                                "PurPriceSubmitValidator_0",
                                "scmc-pm-opplugin",
                                new Object[0]), entry.getInt("seq"));
                        this.addMessage(dataEntity, msg);
                    }

                    //含税单价小于等于最高限价
                    if (priceCeiling.compareTo(BigDecimal.ZERO) > 0 && priceandtax.compareTo(priceCeiling) > 0) {
                        // priceandtax is compared whatever istax is set to; with ceiling 11 a
                        // tax-inclusive price of 12 adds this message.
                        String msg = String.format(ResManager.loadKDString("价格明细第%s行含税单价必须小于等于最高限价。",
                                "PurPriceSubmitValidator_6",
                                "scmc-pm-opplugin",
                                new Object[0]), entry.getInt("seq"));
                        this.addMessage(dataEntity, msg);
                    }
                    //含税单价大于等于最低限价
                    if (priceFloor.compareTo(BigDecimal.ZERO) > 0 && priceandtax.compareTo(priceFloor) < 0) {
                        // The price is compared against the floor even when it is zero. So with
                        // istax set, priceandtax 0 and floor 5, the row gets both the
                        // missing-price message and this one.
                        String msg = String.format(ResManager.loadKDString("价格明细第%s行含税单价必须大于等于最低限价。",
                                "PurPriceSubmitValidator_7",
                                "scmc-pm-opplugin",
                                new Object[0]), entry.getInt("seq"));
                        this.addMessage(dataEntity, msg);
                    }



                    //价格生效日期不能大于失效日期
                    Date priceEffDate = entry.getDate("priceeffectdate");
                    Date priceExpDate = entry.getDate("priceexpirydate");
                    // A missing date on either side skips the check, and after() is strict, so
                    // equal effective and expiry dates pass.
                    if (priceExpDate != null && priceEffDate != null && priceEffDate.after(priceExpDate)) {
                        String msg = String.format(ResManager.loadKDString("价格明细第%s行价格生效日期需小于等于价格失效日期。",
                                "PurPriceSubmitValidator_3",
                                "scmc-pm-opplugin",
                                new Object[0]), entry.getInt("seq"));
                        this.addMessage(dataEntity, msg);
                    }
                    //采购数量（至）不为零时，不能小于采购数量（从）
                    BigDecimal qtyFrom = entry.getBigDecimal("qtyfrom");
                    BigDecimal qtyTo = entry.getBigDecimal("qtyto");
                    // A zero qtyto leaves the range open; otherwise qtyto must not be below
                    // qtyfrom. From 100 to 50 fails, 100 to 100 passes, and 100 to 0 is skipped.
                    if(qtyTo.compareTo(BigDecimal.ZERO) != 0 && qtyTo.subtract(qtyFrom).compareTo(BigDecimal.ZERO) < 0){
                        String msg = String.format(ResManager.loadKDString("价格明细第%s行采购数量（从）应小于采购数量（至）。",
                                "PurPriceSubmitValidator_5",
                                "scmc-pm-opplugin",
                                new Object[0]), entry.getInt("seq"));
                        this.addMessage(dataEntity, msg);
                    }

                    //校验阶梯价格
                    if (entry.getBoolean("isstairprice")) {
                        DynamicObjectCollection stairPrices = (DynamicObjectCollection)entry.get("purstairprice"); // 阶梯价格分录集合
                        // These re-read the same pricefloor and priceceiling values held in
                        // priceFloor and priceCeiling above.
                        BigDecimal minPrice = entry.getBigDecimal("pricefloor");
                        BigDecimal maxPrice = entry.getBigDecimal("priceceiling");
                        // Any nonzero count from the helper is treated as a failure, and one
                        // message per entry is added whatever the count is.
                        int count = PurStairPriceHelper.getCheckStairPrice(minPrice, maxPrice, stairPrices);
                        if(count != 0){
                            String msg = String.format(ResManager.loadKDString("第%1$s行价格明细的阶梯价格子分录维护有误，请检查。",
                                    "PurPriceSubmitValidator_1",
                                    "scmc-pm-opplugin",
                                    new Object[0]), entry.getInt("seq"));
                            this.addMessage(dataEntity, msg);
                        }
                    }
                }
            }

        }
    }

}
