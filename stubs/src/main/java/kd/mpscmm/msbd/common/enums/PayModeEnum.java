// Stand-in for the sibling module's kd.mpscmm.msbd.common.enums.PayModeEnum: pay mode codes of a bill's "paymode".
package kd.mpscmm.msbd.common.enums;

public enum PayModeEnum {
    CREDIT("CREDIT");

    private final String value;

    PayModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
