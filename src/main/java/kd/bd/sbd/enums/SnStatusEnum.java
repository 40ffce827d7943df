/*
 * Serial-number states, coded "A" to "E"; querySnMainFiles filters snstatus by these values.
 */
package kd.bd.sbd.enums;

/**
 * 序列号状态
 */
public enum SnStatusEnum {
    /** 待入库 */
    TOSTOCK("A"),
    /** 在库 */
    INSTOCK("B"),
    /** 待出库 */
    TOISSUE("C"),
    /** 已出库 */
    ISSUED("D"),
    /** 在途 */
    INTRANSIT("E");

    private final String value;

    SnStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
