/*
 * Code letter case, each with a string value: "1" lower, "2" upper, "3" unchanged.
 */
package kd.bd.sbd.enums;

/**
 * 编码格式：1 小写，2 大写，3 不变
 */
public enum LotCodeFormatEnum {
    /** 小写 */
    LOW("1"),
    /** 大写 */
    UP("2"),
    /** 不变 */
    NORMAL("3");

    private final String value;

    LotCodeFormatEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按值取编码格式，无对应时为 null
     */
    public static LotCodeFormatEnum getLotCodeFormatEnumByValue(String value) {
        // Linear match on value; an unknown value, or null, gives null, so callers must check
        // before use.
        for (LotCodeFormatEnum format : values()) {
            if (format.value.equals(value)) {
                return format;
            }
        }
        return null;
    }
}
