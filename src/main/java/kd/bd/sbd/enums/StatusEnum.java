package kd.bd.sbd.enums;

/**
 * 数据状态：A 暂存，B 已提交，C 已审核
 */
public enum StatusEnum {
    /** 暂存 */
    SAVE("A"),
    /** 已提交 */
    SUBMIT("B"),
    /** 已审核 */
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
