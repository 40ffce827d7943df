/*
 * Types a code rule region can have, each with a one-digit string value from "1" to "5".
 */
package kd.bd.sbd.enums;

/**
 * 供应链编码属性类型
 */
public enum LotCodeItemTypeEnum {
    /** 文本 */
    TXT("1"),
    /** 日期 */
    DATE("2"),
    /** 行号 */
    SEQ("3"),
    /** 流水号 */
    SERIALNUM("4"),
    /** 常量 */
    CONST("5");

    private final String value;

    LotCodeItemTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按值取属性类型
     */
    public static LotCodeItemTypeEnum getLotCodeItemTypeEnumByValue(String value) {
        // Unmatched or null values give null, not an exception.
        for (LotCodeItemTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
