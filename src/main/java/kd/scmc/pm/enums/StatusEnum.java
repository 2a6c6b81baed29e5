package kd.scmc.pm.enums;

/** 单据状态: saved (A), audited (C). */
public enum StatusEnum {
    SAVE("A"), AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
