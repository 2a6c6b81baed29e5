package kd.scmc.pm.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 业务类型领域: a stored bd_biztype names its category in "bizcategory" (VMI, CREDIT, ...). */
public class BizCategoryHelper {
    private static final String VMI = "VMI";
    private static final String CREDIT = "CREDIT";

    /** Whether the business type is of the VMI category. */
    public static boolean isVMI(Long bizTypeId) {
        return isCategory(bizTypeId, VMI);
    }

    /** Whether the business type is of the credit (信用) category. */
    public static boolean isCredit(Long bizTypeId) {
        return isCategory(bizTypeId, CREDIT);
    }

    private static boolean isCategory(Long bizTypeId, String category) {
        return QueryServiceHelper.exists("bd_biztype",
                new QFilter[] {new QFilter("id", "=", bizTypeId), new QFilter("bizcategory", "=", category)});
    }
}
