// Stand-in for the mpdm application's service IMaterialPlanService: sets the material attribute of material plan info.
package kd.bd.mpdm.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MaterialPlanServiceImpl {

    /** 物料计划信息 id -> 物料属性：更新后返回 successIds 与 errorMap */
    public Map<String, Object> materialPlanAttrSync(Map<Long, String> planIdAttrMap) {
        DynamicObject[] plans = BusinessDataServiceHelper.load(planIdAttrMap.keySet().toArray(),
                EntityMetadataCache.getDataEntityType("mpdm_materialplan"));
        List<Object> successIds = new ArrayList<>();
        for (DynamicObject plan : plans) {
            plan.set("materialattr", planIdAttrMap.get(plan.getLong("id")));
            plan.set("modifytime", TimeServiceHelper.now());
            successIds.add(plan.getPkValue());
        }
        SaveServiceHelper.save(plans);
        Map<String, Object> result = new HashMap<>();
        result.put("successIds", successIds);
        result.put("errorMap", new HashMap<Long, String>());
        return result;
    }
}
