// Stand-in for the sibling module's kd.mpscmm.msbd.common.enums.EnableStatusEnum: the enable code of base data.
package kd.mpscmm.msbd.common.enums;

public enum EnableStatusEnum {
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
