package kd.scmc.pm.vmi.common.enums;

/**
 * 结算方式: the value of a purchase org's fvmisettletype parameter, and the settletype of records and logs.
 */
public enum VMISettleTypeEnum {
    /** 实时结算 */
    REALTIME("A");

    private final String value;

    VMISettleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
