package kd.scmc.pm.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.enums.SupplierFunction;

/**
 * 供应商工具类. A bd_supplier keeps its functions in "bizfunction", the SupplierFunction codes each wrapped in
 * commas (",1,2,"), and its purchase freeze in "purchasehold"; its contacts are bd_supplierlinkman records whose
 * "supplier" names it.
 */
public class SupplierHelper {

    /** Whether the supplier has the function. */
    public static boolean validBizFunction(DynamicObject supplier, SupplierFunction function) {
        String functions = supplier.getString("bizfunction");
        return functions != null && functions.contains("," + function.getValue() + ",");
    }

    /** Whether the supplier is frozen for purchasing. */
    public static boolean isPurchaseHold(DynamicObject supplier) {
        return supplier.getBoolean("purchasehold");
    }

    /** The ids of the supplier's contacts; empty when it has none. */
    public static Set<Long> getAllLinkMans(DynamicObject supplier) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_supplierlinkman", "id",
                new QFilter("supplier", "=", supplier.getPkValue()).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * The suppliers a bill's supplier field may take: those with the function of its role and not frozen for
     * purchasing. Null (no filter) for a field that is not a supplier role.
     */
    public static QFilter getBizfunctionAndHoldFilter(String fieldKey) {
        SupplierFunction function;
        switch (fieldKey) {
            case "supplier":
                function = SupplierFunction.PURCHASE;
                break;
            case "providersupplier":
                function = SupplierFunction.DELIVER;
                break;
            case "invoicesupplier":
                function = SupplierFunction.INVOICE;
                break;
            case "receivesupplier":
                function = SupplierFunction.RECEIVE;
                break;
            default:
                return null;
        }
        return new QFilter("bizfunction", "like", "%," + function.getValue() + ",%")
                .and(new QFilter("purchasehold", "!=", Boolean.TRUE));
    }
}
