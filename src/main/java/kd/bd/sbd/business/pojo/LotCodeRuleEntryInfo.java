/*
 * Holds one region of a code rule: its type, the separator before it, its value, and whether it
 * counts toward the serial-number basis. Only the value can be set after construction; the other
 * three fields are final.
 */
package kd.bd.sbd.business.pojo;

import kd.bd.sbd.enums.LotCodeItemTypeEnum;

/**
 * 编码规则的一个区域：属性类型、分隔符和取到的值
 */
public class LotCodeRuleEntryInfo {

    /** 与前一区域之间的分隔符 */
    private final String splitsign;

    /** 属性类型 */
    private final LotCodeItemTypeEnum propType;

    /** 区域取值 */
    private String propValue;

    /** 是否参与流水号依据 */
    private final boolean numAccord;

    public LotCodeRuleEntryInfo(int seq, String splitsign, LotCodeItemTypeEnum propType, String propValue,
            boolean numAccord) {
        this.splitsign = splitsign;
        this.propType = propType;
        this.propValue = propValue;
        this.numAccord = numAccord;
    }

    public String getSplitsign() {
        return splitsign;
    }

    public LotCodeItemTypeEnum getPropType() {
        return propType;
    }

    public String getPropValue() {
        return propValue;
    }

    public void setPropValue(String propValue) {
        this.propValue = propValue;
    }

    public boolean isNumAccord() {
        return numAccord;
    }
}
