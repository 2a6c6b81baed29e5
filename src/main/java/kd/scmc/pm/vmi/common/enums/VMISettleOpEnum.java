package kd.scmc.pm.vmi.common.enums;

/**
 * 结算操作: what a settle log records.
 */
public enum VMISettleOpEnum {
    /** 结算 */
    SETTLE("A"),
    /** 反结算 */
    REVERSE("B"),
    /** 重试结算 */
    RETRY("C");

    private final String value;

    VMISettleOpEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
