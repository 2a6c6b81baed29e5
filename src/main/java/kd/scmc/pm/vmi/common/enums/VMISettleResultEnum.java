package kd.scmc.pm.vmi.common.enums;

/**
 * 结算结果: the settleresult of a settle record and of a settle log.
 */
public enum VMISettleResultEnum {
    /** 结算成功 */
    SETTLESCUESS("A"),
    /** 结算失败 */
    SETTLEFAIL("B"),
    /** 反结算成功 */
    REVERSESUCCESS("C"),
    /** 反结算失败 */
    REVERSEFAIL("D");

    private final String value;

    VMISettleResultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
