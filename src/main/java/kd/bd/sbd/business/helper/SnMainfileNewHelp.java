/*
 * Reads a serial-number uniqueness range stored as comma-wrapped codes and turns it into extra
 * column names for a uniqueness query.
 */
package kd.bd.sbd.business.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public class SnMainfileNewHelp {
    // 序列号全局唯一，存储默认值0
    private static final String GLOBAL_UNIQUE_VAL = ",0,";

    /**
     * 根据引入的控制方式获取用户勾选的值
     */
    public static Set<String> getSnUnqctrl(String sncheckrange) {
        // Blank input or ,0, means global uniqueness and gives an empty set. Otherwise the outer
        // commas are stripped, so ,1,3, becomes {1, 3}.
        if (sncheckrange == null || sncheckrange.isEmpty() || GLOBAL_UNIQUE_VAL.equals(sncheckrange)) {
            return Collections.emptySet();
        }
        return new HashSet<>(Arrays.asList(sncheckrange.substring(1, sncheckrange.length() - 1).split(",")));
    }

    /**
     * 根据规则配置参数sncheckrange 拼接唯一性校验的查询字段
     * @param dataEntity
     * @return
     */
    public static String takeUniqueRange(ExtendedDataEntity dataEntity) {
        String sncheckrange = dataEntity.getDataEntity().getString("sncheckrange");
        StringBuilder tempDataSet = new StringBuilder();
        Set<String> snRangeSet = SnMainfileNewHelp.getSnUnqctrl(sncheckrange);
        // Codes 1, 2 and 3 add the inventory org, material and lot columns, and other codes are
        // ignored. Each column is prefixed with a comma, so the result is either empty or like
        // ,t.finvorgid,t.flotnumber, in HashSet order.
        for (String unqctrl : snRangeSet) {
            // 组织
            if (unqctrl.equals("1")) {
                // 增加 tempDateSet 查询字段
                tempDataSet.append(",t.finvorgid");
            }
            // 物料
            if (unqctrl.equals("2")) {
                tempDataSet.append(",t.fmaterialid");
            }
            // 批号
            if (unqctrl.equals("3")) {
                tempDataSet.append(",t.flotnumber");
            }
        }
        return tempDataSet.toString();
    }

}
