/*
 * Carries one row of code generation: the rule and material it belongs to, its per-area entries,
 * its serial-number settings, and whether computing the code succeeded. Callers fill it through
 * setters and add areas directly to the list that getEntry returns. Failure is recorded in two
 * separate steps: setRight(false) flips the flag, and appendMsg adds text. Neither step triggers
 * the other. The flag starts true, so a row counts as successful until something marks it
 * otherwise.
 */
package kd.bd.sbd.business.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 一行要生成的编码：各区域取值、流水号设置及计算是否成功
 */
public class LotCodeRuleInfo {

    /** 行号 */
    private int seq;

    /** 编码规则id */
    private Object ruleId;

    /** 流水号是否按物料区分 */
    private boolean matNumOnly;

    /** 物料id */
    private Object materialId;

    /** 计算是否成功 */
    private boolean right = true;

    /** 失败信息 */
    private final StringBuilder msg = new StringBuilder();

    /** 是否含流水号 */
    private boolean haveSerial;

    /** 流水号起始值 */
    private String settingValue;

    /** 流水号长度 */
    private int lenth;

    /** 流水号步长 */
    private int step;

    /** 流水号依据：参与依据的区域取值拼接 */
    private String propCol;

    /** 各区域 */
    private final List<LotCodeRuleEntryInfo> entry = new ArrayList<>();

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Object getRuleId() {
        return ruleId;
    }

    public void setRuleId(Object ruleId) {
        this.ruleId = ruleId;
    }

    public boolean isMatNumOnly() {
        return matNumOnly;
    }

    public void setMatNumOnly(boolean matNumOnly) {
        this.matNumOnly = matNumOnly;
    }

    public Object getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Object materialId) {
        this.materialId = materialId;
    }

    public boolean isRight() {
        return right;
    }

    public void setRight(boolean right) {
        this.right = right;
    }

    /**
     * Builds a new String from the builder on each call, so a returned message does not change
     * when more text is appended later.
     */
    public String getMsg() {
        return msg.toString();
    }

    /**
     * Appends with no separator and does not touch the success flag. A caller that reports two
     * failures must add its own delimiter and also call setRight(false).
     */
    public void appendMsg(String message) {
        msg.append(message);
    }

    public boolean isHaveSerial() {
        return haveSerial;
    }

    public void setHaveSerial(boolean haveSerial) {
        this.haveSerial = haveSerial;
    }

    public String getSettingValue() {
        return settingValue;
    }

    public void setSettingValue(String settingValue) {
        this.settingValue = settingValue;
    }

    public int getLenth() {
        return lenth;
    }

    public void setLenth(int lenth) {
        this.lenth = lenth;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public String getPropCol() {
        return propCol;
    }

    public void setPropCol(String propCol) {
        this.propCol = propCol;
    }

    /**
     * Returns the live, final list and has no setter. Areas are added to or removed from this
     * instance directly, and the list is never null.
     */
    public List<LotCodeRuleEntryInfo> getEntry() {
        return entry;
    }
}
