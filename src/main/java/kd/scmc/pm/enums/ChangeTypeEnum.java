package kd.scmc.pm.enums;

/** 变更类型 of a changed bill's row (entrychangetype): cancelled by the change (C). */
public enum ChangeTypeEnum {
    CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
