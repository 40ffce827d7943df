/*
 * Lot move direction, coded "A" for out (source) and "B" for in (target).
 */
package kd.bd.sbd.enums;

/**
 * 批号移动方向：A 调出（源），B 调入（目标）
 */
public enum MoveDirectEnum {
    /** 调出 */
    SRC("A"),
    /** 调入 */
    DES("B");

    private final String value;

    MoveDirectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
