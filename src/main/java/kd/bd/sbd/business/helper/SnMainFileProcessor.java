package kd.bd.sbd.business.helper;

import java.util.List;
import java.util.Map;

import kd.bd.sbd.business.pojo.Pair;
import kd.bd.sbd.enums.SnStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 序列号主档处理类
 */
public class SnMainFileProcessor {

    private static final String TODO = "序列号主档：见序列号主档议题";

    public List<Map<Long, Pair>> querySnMainFiles(List<Object> pks, SnStatusEnum status) {
        throw new UnsupportedOperationException(TODO);
    }

    public DynamicObject[] saveSnMainFile(List<Map<String, Object>> mainFields, String material, String sn,
            String auxpty, String mainEntryKey, String billSnEntryKey, DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException(TODO);
    }

    public void deleteSnMainFile(List<Object> billPks) {
        throw new UnsupportedOperationException(TODO);
    }

    public void dealSnStatus(DynamicObject[] dataEntities, Map<String, String> propMap) {
        throw new UnsupportedOperationException(TODO);
    }

    public void updateInvaccPk(Map<Long, List<Long>> result, DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException(TODO);
    }
}
