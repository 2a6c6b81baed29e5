// Stand-in for the sibling module's kd.mpscmm.msbd.common.enums.StatusEnum: bill status codes.
package kd.mpscmm.msbd.common.enums;

public enum StatusEnum {
    SUBMIT("B"), AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
