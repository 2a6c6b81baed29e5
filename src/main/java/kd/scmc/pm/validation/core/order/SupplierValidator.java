/*
 * Checks the supplier-related fields of order bills. An ordering supplier is required. Each filled
 * supplier role must carry its matching business function: purchase, deliver, invoice or receive.
 * A VMI business type needs a VMI-enabled ordering supplier, and a supplier on purchase hold is
 * rejected. Each contact must belong to its own supplier. Messages pile up for each bill, and only
 * a missing ordering supplier cuts the remaining checks short for that bill.
 */
package kd.scmc.pm.validation.core.order;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.business.helper.BizCategoryHelper;
import kd.scmc.pm.business.helper.SupplierHelper;
import kd.scmc.pm.enums.SupplierFunction;

public class SupplierValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        // The parent may hand back no set, so an empty one is created to keep the adds below from
        // failing.
        if (CommonUtils.isNull(preparePropertys)) {
            preparePropertys = new HashSet<String>();
        }
        preparePropertys.add("org");
        preparePropertys.add("biztype");
        preparePropertys.add("supplier");
        preparePropertys.add("providersupplier");// 供货供应商
        preparePropertys.add("invoicesupplier");// 结算供应商
        preparePropertys.add("receivesupplier");// 收款供应商
        preparePropertys.add("linkman");// 联系人
        preparePropertys.add("providerlinkman");// 供货联系人

        return preparePropertys;
    }

    @Override
    public void validate() {
        // An empty or absent batch has nothing to check.
        if (getDataEntities() == null || getDataEntities().length == 0) {
            return;
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject supplier = bill.getDynamicObject("supplier");
            if (supplier == null) {
                addMessage(dataEntity, ResManager.loadKDString("订货供应商不能为空。", "SupplierValidator_0", "scmc-pm-opplugin"),
                    ErrorLevel.Error);
                // Every later check reads the ordering supplier, so a bill without one gets this
                // single error and moves on.
                continue;
            }
            // 供应商职能
            DynamicObject providersupplier = bill.getDynamicObject("providersupplier");
            DynamicObject invoicesupplier = bill.getDynamicObject("invoicesupplier");
            DynamicObject receivesupplier = bill.getDynamicObject("receivesupplier");
            // validResult is reused for all four role checks and is overwritten before each test.
            boolean validResult = SupplierHelper.validBizFunction(supplier, SupplierFunction.PURCHASE);
            if (!validResult) {
                addMessage(dataEntity, String.format(
                    ResManager.loadKDString("订货供应商没有“%1$s”职能，不允许引入。", "SupplierValidator_1", "scmc-pm-opplugin"),
                    SupplierFunction.PURCHASE.getName()));
            }
            // The optional role suppliers are checked only when filled, so a blank delivering,
            // settlement or payee supplier passes.
            if (providersupplier != null) {
                validResult = SupplierHelper.validBizFunction(providersupplier, SupplierFunction.DELIVER);
                if (!validResult) {
                    addMessage(dataEntity,
                        String.format(ResManager.loadKDString("供货供应商没有“%1$s”职能，不允许引入。", "SupplierValidator_2",
                            "scmc-pm-opplugin"), SupplierFunction.DELIVER.getName()));
                }
            }
            if (invoicesupplier != null) {
                validResult = SupplierHelper.validBizFunction(invoicesupplier, SupplierFunction.INVOICE);
                if (!validResult) {
                    addMessage(dataEntity,
                        String.format(ResManager.loadKDString("结算供应商没有“%1$s”职能，不允许引入。", "SupplierValidator_3",
                            "scmc-pm-opplugin"), SupplierFunction.INVOICE.getName()));
                }
            }
            if (receivesupplier != null) {
                validResult = SupplierHelper.validBizFunction(receivesupplier, SupplierFunction.RECEIVE);
                if (!validResult) {
                    addMessage(dataEntity,
                        String.format(ResManager.loadKDString("收款供应商没有“%1$s”职能，不允许引入。", "SupplierValidator_4",
                            "scmc-pm-opplugin"), SupplierFunction.RECEIVE.getName()));
                }
            }
            // 判断可VMI属性
            DynamicObject bizType = bill.getDynamicObject("biztype");
            // The pk cast to Long means the business type key is read as a long before asking
            // whether its category is VMI; a VMI bill then requires the ordering supplier's
            // enablevmi flag.
            if (bizType != null && BizCategoryHelper.isVMI((Long) bizType.getPkValue())
                && !supplier.getBoolean("enablevmi")) {
                addMessage(dataEntity,
                    String.format(
                        ResManager.loadKDString("业务类型领域为VMI，供应商“%1$s”可VMI不为是。", "SupplierValidator_5",
                            "scmc-pm-opplugin"),
                        supplier.getString("number")));
            }
            // 验证采购冻结
            if (SupplierHelper.isPurchaseHold(supplier)) {
                String supplierName = supplier.getString("name");
                addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("订货供应商“%1$s”为“采购冻结”状态，不允许引入。", "SupplierValidator_6",
                        "scmc-pm-opplugin"), supplierName));
            }

            // 判断联系人是否存在
            DynamicObject linkMan = bill.getDynamicObject("linkman");
            if (linkMan != null && supplier != null) {
                Set<Long> ids = SupplierHelper.getAllLinkMans(supplier);
                // The contact's primary key must be among the contact ids the helper collects for
                // the ordering supplier.
                if (!ids.contains(linkMan.getPkValue())) {
                    addErrorMessage(dataEntity,
                        String.format(
                            ResManager.loadKDString("联系人“%1$s”不是订货供应商“%2$s”的有效联系人，不允许引入。", "SupplierValidator_7",
                                "scmc-pm-opplugin"),
                            linkMan.getString("contactperson"), supplier.getString("number")));
                }
            }

            // 判断供货联系人是否存在
            DynamicObject provideLinkMan = bill.getDynamicObject("providerlinkman");
            // A delivery contact is checked only when a delivering supplier is also filled, so a
            // delivery contact with no delivering supplier passes unchecked.
            if (provideLinkMan != null && providersupplier != null) {
                Set<Long> ids = SupplierHelper.getAllLinkMans(providersupplier);
                if (!ids.contains(provideLinkMan.getPkValue())) {
                    addErrorMessage(dataEntity,
                        String.format(
                            ResManager.loadKDString("供货联系人“%1$s”不是供货供应商“%2$s”的有效联系人，不允许引入。", "SupplierValidator_8",
                                "scmc-pm-opplugin"),
                            provideLinkMan.getString("contactperson"), providersupplier.getString("number")));
                }
            }
        }
    }

}
