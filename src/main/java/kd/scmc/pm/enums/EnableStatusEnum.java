/*
 * Pairs the single enabled state with its stored code, which getValue returns unchanged.
 */
package kd.scmc.pm.enums;

/** 使用状态: enabled (1). */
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
