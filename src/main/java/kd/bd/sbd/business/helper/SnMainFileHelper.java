package kd.bd.sbd.business.helper;

import java.util.List;
import java.util.Map;

import kd.bd.sbd.business.pojo.Pair;
import kd.bd.sbd.enums.SnStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 序列号本库查询、保存、删除
 */
@Deprecated
public class SnMainFileHelper {

    /**
     * 查询本库保存SN
     *
     * @param pks 入库单据ID
     * @param status 序列号状态
     * @return 序列号结果集
     */
    public static List<Map<Long, Pair>> querySnMainFiles(List<Object> pks, SnStatusEnum status) {
        // Each call builds a fresh processor and delegates to it, so no state is kept between
        // calls. The other methods here follow the same pattern.
        SnMainFileProcessor snMain = new SnMainFileProcessor();
        return snMain.querySnMainFiles(pks, status);
    }

    /**
     * 保存序列号至本库
     *
     * @param mainFields 单据字段 [{nettweight:1,grossweight:2}] 可为空
     * @param material 序列号表中物料字段名称 例:t_sm_snrule_entry_b.material material或material.id
     * @param sn 序列号表中序列号字段名称 例:t_sm_snrule_entry_b.snnumber
     * @param auxpty 序列号表中辅助属性字段名称 例:t_sm_snrule_entry_b.auxpty
     * @param mainEntryKey 序列号表中与单据体关联字段名称 例:t_sm_snrule_entry_b.billsnentry
     * @param billSnEntryKey 单据id 例:t_im_purinbill.id billentity.id
     * @param dataEntities 序列号实体
     * @return 序列号实体
     */
    public static DynamicObject [] saveSnMainFile(List<Map<String, Object>> mainFields, String material, String sn, String auxpty, String mainEntryKey, String billSnEntryKey, DynamicObject [] dataEntities) {
        SnMainFileProcessor snMain = new SnMainFileProcessor();
        return snMain.saveSnMainFile(mainFields, material, sn, auxpty, mainEntryKey, billSnEntryKey, dataEntities);
    }

    /**
     * 根据单据id删除本库SN
     *
     * @param billPks 单据id集合
     */
    public static void deleteSnMainFile(List<Object> billPks){
        SnMainFileProcessor snMain = new SnMainFileProcessor();
        snMain.deleteSnMainFile(billPks);
    }

    /**
     * 处理序列号状态
     *
     * @param dataEntities 序列号实体
     * @param propMap SN新状态与分录处理对象
     */
    public static void dealSnStatus(DynamicObject[] dataEntities, Map<String, String> propMap){
        SnMainFileProcessor snMain = new SnMainFileProcessor();
        snMain.dealSnStatus(dataEntities, propMap);
    }

    /**
     * 根据针对更新过流水号的业务单据id，更新对应序列号中的流水号id。<br>
     * <b>注意：在事务范围内调用该方法，否则无法更新。</b>
     *
     * @param result <注意必须与指定数据顺序一致>
     */
    public static void updateInvaccPk(Map<Long, List<Long>> result, DynamicObject[] dataEntities) {
        // result must be in the same order as dataEntities, and the call must run inside a
        // transaction or nothing is updated.
        SnMainFileProcessor snMain = new SnMainFileProcessor();
        snMain.updateInvaccPk(result, dataEntities);
    }

}
