/*
 * Writes a new materialattr onto bd_materialmftinfo records from an id-to-value map. Each value is
 * checked against the combo options declared in the entity metadata, and all accepted records are
 * saved in one batch at the end. The result map has two keys: successIds lists the updated ids,
 * and errorMap maps each rejected id to a localized message. For example, given {1:"10020", 2:"x",
 * 3:"10030"} where "x" is not an option and record 3 does not load, the result is successIds [1]
 * and errorMap {2: not an option, 3: does not exist or was deleted}.
 */
package kd.bd.sbd.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 物料生产信息服务实现
 */
public class MaterialMftInfoServiceImpl implements IMaterialMftInfoService {

    @Override
    public Map<String, Object> materialMftInfoAttrSync(Map<Long, String> mftIdAttrMap) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("bd_materialmftinfo");
        // 物料属性的可选值
        Set<String> attrValues = new HashSet<>();
        // Reads the allowed values from the field's metadata rather than hard-coding them, which
        // requires materialattr to be a ComboProp. A set makes the check per record a
        // constant-time lookup.
        for (ValueMapItem item : ((ComboProp) type.findProperty("materialattr")).getComboItems()) {
            attrValues.add(item.getValue());
        }
        List<Object> successIds = new ArrayList<>();
        Map<Long, String> errorMap = new HashMap<>();
        List<DynamicObject> updates = new ArrayList<>();
        // Only records that exist are returned, so ids with no record never reach this loop. They
        // are picked up by the second pass below.
        for (DynamicObject info : BusinessDataServiceHelper.load(mftIdAttrMap.keySet().toArray(), type)) {
            Long id = info.getLong("id");
            String materialattr = mftIdAttrMap.get(id);
            if (!attrValues.contains(materialattr)) {
                errorMap.put(id, ResManager.loadKDString("物料属性“{0}”不是可选的值。", "MaterialMftInfoServiceImpl_0",
                        "bd-sbd-business", materialattr));
                continue;
            }
            info.set("materialattr", materialattr);
            info.set("modifytime", TimeServiceHelper.now());
            updates.add(info);
            successIds.add(id);
        }
        // An id that is neither updated nor already in errorMap was not returned by load, so it
        // gets the "does not exist" message. The errorMap check stops that message from
        // overwriting an invalid-value error.
        Set<Object> updatedIds = new HashSet<>(successIds);
        for (Long id : mftIdAttrMap.keySet()) {
            if (!updatedIds.contains(id) && !errorMap.containsKey(id)) {
                errorMap.put(id, ResManager.loadKDString("物料生产信息不存在或已删除。", "MaterialMftInfoServiceImpl_1",
                        "bd-sbd-business"));
            }
        }
        // The save runs after every check, so rejected records are never written. When nothing is
        // valid, an empty array is passed.
        SaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
        Map<String, Object> result = new HashMap<>();
        result.put("successIds", successIds);
        result.put("errorMap", errorMap);
        return result;
    }
}
