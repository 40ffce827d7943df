/*
 * Enable status, with the string code that getValue returns: "1" enabled, "0" disabled.
 */
package kd.bd.sbd.enums;

/**
 * 使用状态：1 可用，0 禁用
 */
public enum EnableStatusEnum {
    /** 可用 */
    ENABLE("1"),
    /** 禁用 */
    DISABLE("0");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
