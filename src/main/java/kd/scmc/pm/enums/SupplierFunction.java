package kd.scmc.pm.enums;

/**
 * 供应商职能: the roles a supplier may take on a purchase bill. The value is the code kept in the supplier's
 * "bizfunction" (see SupplierHelper).
 */
public enum SupplierFunction {
    PURCHASE("1", "采购"), DELIVER("2", "供货"), INVOICE("3", "结算"), RECEIVE("4", "收款");

    private final String value;
    private final String name;

    SupplierFunction(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
