package kd.scmc.pm.enums;

/** 货源清单分录类型: a source list row names a material (A) or a material category (B). */
public enum SourceListTypeEnum {
    MATERIAL("A"), MATERIALGROUP("B");

    private final String value;

    SourceListTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
