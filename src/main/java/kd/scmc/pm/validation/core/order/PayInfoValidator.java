/*
 * Validates the payment-related fields of purchase order bills, layered on the inherited
 * amount-plan checks. Both preparePropertys and validate install a fresh copy of the shared plan
 * field mapping as the validation map. The amount-plan checks run only when the "customparameter"
 * setting turns them on. Three per-bill checks follow: the invoice category must be enabled for
 * the cloud that owns the bill's app, the payment condition must be allowed for orders, and a
 * credit business type must use the credit payment mode.
 */
package kd.scmc.pm.validation.core.order;

import java.util.HashMap;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.common.enums.PayModeEnum;
import kd.mpscmm.msbd.common.utils.MetadataUtils;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;
import kd.mpscmm.msbd.opplugin.AmountPlanValidator;
import kd.scmc.pm.business.helper.BizCategoryHelper;
import kd.scmc.pm.business.helper.PurOrderBillHelper;

public class PayInfoValidator extends AmountPlanValidator {

    /**
     * Key looked up inside the "customparameter" string to decide whether the inherited
     * amount-plan checks run.
     */
    public static String PARA_ISCHECKAMOUNTPLAN = "ischeckamountplan";

    @Override
    public Set<String> preparePropertys() {
        // The plan field mapping is set before asking the parent for its properties; the four
        // payment fields read by validate are then added to that set.
        super.setValidation(new HashMap<>(PurOrderBillHelper.getPlanCommonFieldMapping()));
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("invoicebiztype");
        preparePropertys.add("paycondition");
        preparePropertys.add("biztype");
        preparePropertys.add("paymode");
        return preparePropertys;
    }

    @Override
    public void validate() {
        // 自定义参数开启时才执行金额计划校验
        String customparameter = (String) getValidation().get("customparameter");
        // The customparameter value has to be read first, because this line replaces the
        // validation map with one built only from the plan field mapping.
        super.setValidation(new HashMap<>(PurOrderBillHelper.getPlanCommonFieldMapping()));
        // Matching ignores case, so "true" and "TRUE" both enable the amount-plan checks; a
        // missing or different value skips them, and the remaining checks still run.
        if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKAMOUNTPLAN))) {
            super.validate();
        }
        String appId = this.getValidateContext().getBillEntityType().getAppId();
        // Without an app id there is no cloud to compare against, so every per-bill check below is
        // skipped, not only the invoice-category one.
        if (appId == null) {
            return;
        }
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        String bizCloudId = appInfo.getCloudId();

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject invoiceBizType = bill.getDynamicObject("invoicebiztype");
            if (invoiceBizType != null) {
                QFilter qFilterCloudId = new QFilter("mulbiz.fbasedataid.id", "=", bizCloudId);
                QFilter qFilterPkValue = new QFilter("id", "=", invoiceBizType.getPkValue());
                // Succeeds only when a bd_invoicebiztype record has this bill's id and also lists
                // the app's cloud among its mulbiz entries.
                boolean isExistence = QueryServiceHelper.exists("bd_invoicebiztype", new QFilter[]{qFilterCloudId.and(qFilterPkValue)});
                if (!isExistence) {
                    this.addMessage(data, String.format(
                            ResManager.loadKDString("发票类别“%1$s”不是供应链云领域可用的发票类别。", "PayInfoValidator_0", "scmc-pm-opplugin"),
                            invoiceBizType.get("number")),
                            ErrorLevel.Error);
                }
            }
            if (MetadataUtils.checkProperty(bill, "paycondition")) {
                DynamicObject payCondition = bill.getDynamicObject("paycondition");
                if (payCondition != null) {
                    // 校验付款条件是否以采购使用
                    if (Boolean.FALSE.equals(payCondition.getBoolean("orderbill"))) {
                        this.addMessage(data,
                                String.format(ResManager.loadKDString(
                                        "付款条件“%1$s”不是采购订单可用的付款条件。", "PayInfoValidator_1", "scmc-pm-opplugin"),
                                        payCondition.get("number")), ErrorLevel.Error);
                    }
                }
            }

            // 业务类型为“信用”时，付款方式为“现购”的，不允许保存提交
            DynamicObject bizType = bill.getDynamicObject("biztype");
            String payMode = bill.getString("paymode");
            // A credit business type is rejected whenever paymode differs from the CREDIT value,
            // and that includes a blank pay mode.
            if (bizType != null && BizCategoryHelper.isCredit((Long) bizType.getPkValue()) &&
                    !PayModeEnum.CREDIT.getValue().equals(payMode)) {
                this.addMessage(data, String.format(
                        ResManager.loadKDString("业务类型为“%1$s”时，付款方式“%2$s”不能为现购。",
                                "PayInfoValidator_2", "scmc-pm-opplugin"), bizType.getString("number"), payMode,
                        ErrorLevel.Error));
            }
        }
    }
}
