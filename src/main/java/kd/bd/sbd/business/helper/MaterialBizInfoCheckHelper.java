/*
 * Narrows a set of material ids to those whose bd_material record has the named boolean field set
 * to true, using both conditions in one cached load that selects only the id.
 */
package kd.bd.sbd.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料业务信息校验处理类
 */
public class MaterialBizInfoCheckHelper {

    /**
     * 筛选指定字段为真的物料
     * 
     * @param materialIds
     *            当前单据中使用的物料集合
     * @param selectfield
     *            物料上需为真的字段
     * @return 满足条件的物料Id集合
     */
    public Set<Long> checkMaterialData(Set<Long> materialIds, String selectfield, ExtendedDataEntity[] dataEntities) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("id", "in", materialIds));
        // 指定字段为真
        filters.add(new QFilter(selectfield, "=", Boolean.TRUE));
        Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_material", "id", filters.toArray(new QFilter[0]));
        Set<Long> materialEndIds = new HashSet<>(materials.size());
        for (Object dataId : materials.keySet()) {
            // The map keys are pk values; converting through their string form returns each id as
            // a Long.
            materialEndIds.add(Long.valueOf(dataId.toString()));
        }
        return materialEndIds;
    }
}
