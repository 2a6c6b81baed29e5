/*
 * Prepares, validates and adjusts purchase price application bills on submit. onPreparePropertys
 * adds the header, price-entry and stair-price fields to the operation's field list.
 * onAddValidators registers PurPriceSubmitValidator. beginOperationTransaction then overwrites the
 * last stair row's end quantity on every stair-priced entry.
 */
package kd.scmc.pmp.opplugin.price;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.pmp.validation.price.PurPriceSubmitValidator;

/**
 * 描述
 * 		采购价格申请单提交操作插件，提交时将阶梯价格末行的结束数量设为最大值
 *
 */
public class PurPriceSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // keys is the framework's own list, so each entry added here extends the fields the
        // operation loads; priceentryentity.seq supplies the row number that the validator puts in
        // its messages.
        List<String> keys = e.getFieldKeys();
        keys.add("istax");
        keys.add("priceeffectdate");
        keys.add("priceexpirydate");
        keys.add("priceceiling");
        keys.add("pricefloor");
        keys.add("qtyfrom");
        keys.add("qtyto");
        keys.add("priceentryentity.seq");
        keys.add("price");
        keys.add("priceandtax");
        keys.add("isstairprice");
        keys.add("stairprice");
        keys.add("unitid");
        keys.add("stairqtyend");
        keys.add("stairqtystart");
    }



    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // PurPriceSubmitValidator checks prices, limits, dates, quantity ranges and stair rows of
        // each price entry.
        e.addValidator(new PurPriceSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        for(DynamicObject bill : bills){
            // The test depends only on the operation key, so for any other operation no bill is
            // changed.
            if("submit".equals(e.getOperationKey())) {
                DynamicObjectCollection priceEntryEntities = bill.getDynamicObjectCollection("priceentryentity");
                for (DynamicObject priceEntryEntity : priceEntryEntities) {
                    // Entries without stair pricing keep their stair rows exactly as entered.
                    boolean isStairPrice = priceEntryEntity.getBoolean("isstairprice");
                    if (isStairPrice) {
                        // Only the last row of the collection is touched, and whatever end
                        // quantity it held is replaced. A ladder 0–100, 100–200 ends up as 0–100,
                        // 100–9999999999999.
                        DynamicObjectCollection purStairPrices = priceEntryEntity.getDynamicObjectCollection("purstairprice");
                        // 阶梯价格末行结束数量设为最大值
                        purStairPrices.get(purStairPrices.size() - 1).set("stairqtyend", new BigDecimal("9999999999999"));
                    }
                }
            }
        }
    }





}
