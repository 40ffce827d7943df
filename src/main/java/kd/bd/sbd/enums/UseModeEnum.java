/*
 * How much of a code property is used: "A" all of it, "B" part of it.
 */
package kd.bd.sbd.enums;

/**
 * 编码属性使用方式：A 全部，B 截取
 */
public enum UseModeEnum {
    /** 使用全部 */
    TOTAL("A"),
    /** 使用部分（截取或补齐） */
    CUT("B");

    private final String value;

    UseModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按值取使用方式
     */
    public static UseModeEnum getUseModeEnumEnumByValue(String value) {
        // Linear scan of the two modes; any other value, or null, gives null.
        for (UseModeEnum mode : values()) {
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        return null;
    }
}
