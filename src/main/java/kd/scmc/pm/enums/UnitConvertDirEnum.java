package kd.scmc.pm.enums;

/**
 * 换算方向: the material master's "unitconvertdir", how the inventory unit and the second (auxiliary) unit
 * convert. In these two directions the auxiliary quantity follows the inventory quantity.
 */
public enum UnitConvertDirEnum {
    /** 库存单位到辅助单位 */
    UINV_U2ND("A"),
    /** 库存单位与辅助单位互相换算 */
    UINVANDU2ND("C");

    private final String value;

    UnitConvertDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
