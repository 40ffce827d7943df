/*
 * Answers material questions for objects that hold either a material or a reference to one. The
 * two flag checks share a path: use the object under masterid when present, reload the flag from
 * bd_material if the object's type lacks that field, then read it. checkUnit tells whether a unit
 * belongs to the unit list for a material and base unit, caching that list per pair.
 */
package kd.bd.sbd.business.pdm.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bd.sbd.business.util.AppCacheUtils;
import kd.bd.sbd.utils.pdm.mftbom.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MaterialHelper {
    public static Boolean isUseAuxpty(DynamicObject material) {
        if (null == material) {
            return false;
        }
        // A business-info row refers to its material through masterid. A material passed in
        // directly has no such object and is used as is.
        Object masterid = DynamicObjDataUtil.getDynamicObjectData(material, "masterid");
        DynamicObject mater = material;
        if (masterid instanceof DynamicObject) {
            mater = (DynamicObject)masterid;
        }
        DynamicObjectType type = mater.getDynamicObjectType();
        if (type == null) {
            return false;
        }
        DataEntityPropertyCollection properties = type.getProperties();
        if (properties == null || properties.isEmpty()) {
            return Boolean.FALSE;
        }
        // 属性未加载时从物料重新读取
        if (!properties.toString().contains("isuseauxpty")) {
            mater = BusinessDataServiceHelper.loadSingle(mater.getPkValue(), "bd_material", "isuseauxpty");
        }
        return DynamicObjDataUtil.getDynamicObjectBooleanData(mater, "isuseauxpty");
    }

    public static Boolean isEnableMaterialVersion(DynamicObject material) {
        if (null == material) {
            return false;
        }
        Object masterid = DynamicObjDataUtil.getDynamicObjectData(material, "masterid");
        DynamicObject mater = material;
        if (masterid instanceof DynamicObject) {
            mater = (DynamicObject)masterid;
        }
        DynamicObjectType type = mater.getDynamicObjectType();
        if (type == null) {
            return false;
        }
        DataEntityPropertyCollection properties = type.getProperties();
        if (properties == null || properties.isEmpty()) {
            return Boolean.FALSE;
        }
        // 属性未加载时从物料重新读取
        if (!properties.toString().contains("isenablematerialversion")) {
            mater = BusinessDataServiceHelper.loadSingle(mater.getPkValue(), "bd_material", "isenablematerialversion");
        }
        return DynamicObjDataUtil.getDynamicObjectBooleanData(mater, "isenablematerialversion");
    }

    public static boolean checkUnit(Long materialId, Long baseUnitId, Long unitId) {
        // The key holds the material and base unit but not unitId. So e.g. checkUnit_100_7 serves
        // every unit checked for material 100 with base unit 7.
        String cacheKey = "checkUnit_" + materialId + "_" + baseUnitId;
        List<Object> cache = (List<Object>)AppCacheUtils.get(cacheKey, List.class);
        if (cache == null) {
            List<Long> unitList = BaseDataServiceHelper.getAssistMUListResult(materialId, baseUnitId, "1");
            AppCacheUtils.put(cacheKey, unitList);
            // Read back after put, so the list is used in the form the cache returns.
            cache = (List<Object>)AppCacheUtils.get(cacheKey, List.class);
        }
        if (cache != null) {
            List<Object> unitIds = new ArrayList<>();
            for (int i = 0; i < cache.size(); i++) {
                Object value = cache.get(i);
                // Integers from the cache are widened to Long because contains uses equals, and
                // Integer 5 never equals Long 5. For example, a cached [5, 6] matches unitId 5L
                // only after this step.
                if (value instanceof Integer) {
                    Integer integer = (Integer)cache.get(i);
                    unitIds.add(integer.longValue());
                    continue;
                }
                unitIds.add(cache.get(i));
            }

            if (unitIds != null && unitIds.contains(unitId)) {
                return true;
            }
        }
        return false;
    }
}
