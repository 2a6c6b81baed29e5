/*
 * Checks the supplier on each entry line. It reloads the supplier and adds a message when
 * SupplierHelper finds it lacks the purchase business function, and, when the bill's business type
 * counts as VMI, another when its enablevmi flag is off. Messages carry the one-based line number
 * and the supplier number.
 */
package kd.scmc.pm.validation.core.apply;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.business.helper.BizCategoryHelper;
import kd.scmc.pm.business.helper.SupplierHelper;
import kd.scmc.pm.enums.SupplierFunction;

public class ApplySupplierValidator extends AbstractValidator {
	@Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys=super.preparePropertys();
		// When CommonUtils.isNull judges the parent's set null, a fresh set is used so the adds
		// below have a target.
		if(CommonUtils.isNull(preparePropertys)) {
			preparePropertys=new HashSet<String>();
		}
		preparePropertys.add("org");
		preparePropertys.add("biztype");
        preparePropertys.add("supplier");
        return preparePropertys;
    }

	@Override
    public void validate() {
        // An absent or empty batch returns at once.
        if (getDataEntities() == null || getDataEntities().length == 0)
            return;
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
            boolean validResult;
            // Read once per bill; the VMI test below is still run again for each line with a
            // supplier.
            DynamicObject bizType = bill.getDynamicObject("biztype");
            DynamicObjectCollection entrys=bill.getDynamicObjectCollection("billentry");
			for (int i=0;i<entrys.size();i++) {
				DynamicObject entry = entrys.get(i);
                DynamicObject supplier = entry.getDynamicObject("supplier");
                // Lines without a supplier are skipped with no message.
                if(supplier!=null){
                    // Reloads the supplier by id with the fields the two checks and their messages read.
                    supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), "bd_supplier", "id,number,bizfunction,enablevmi");
                    // The purchase and VMI checks are independent, so one line can yield both
                    // messages.
                    validResult=SupplierHelper.validBizFunction(supplier, SupplierFunction.PURCHASE);
                    if (!validResult) {
                        this.addMessage(dataEntity,
                                // 物料明细第%1$s行，供应商“%2$s”没有采购职能，不允许引入。
                                String.format(ResManager.loadKDString("物料明细第%1$s行，供应商“%2$s”没有采购职能，不允许引入。",
                                        "PurApplySupplierValidator_0", "scmc-pm-opplugin"),
                                        (i+1) , supplier.getString("number")));
                    }
                    
                    if (bizType != null) {
						if (BizCategoryHelper.isVMI((Long) bizType.getPkValue())) {
							// 物料明细第%1$s行，业务类型领域为VMI，供应商“%2$s”可VMI不为是。
							if (!supplier.getBoolean("enablevmi")) {
								this.addMessage(dataEntity,
										String.format(
												ResManager.loadKDString(
														"物料明细第%1$s行，业务类型领域为VMI，供应商“%2$s”可VMI不为是。",
														"PurApplySupplierValidator_1", "scmc-pm-opplugin"),
												(i + 1), supplier.getString("number")));
							}
						}
					}
                }
			}
		}
	}
}
