/*
 * Helpers for Excel import and API calls. They return the organisations a user may access for an
 * entity and resolve a base-data reference from a cache or a query. They also normalise an
 * imported field value into a map and split a list into fixed-size slices. getBaseDataFromCache
 * relies on format4ImportAndApi to find which key (id, number or name) identifies the referenced
 * record.
 */
package kd.bd.sbd.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Excel导入相关帮助类
 * 
 */
public class BillImportHelper {

    /**
     * 获取有权限的组织
     * 
     * @param appId 应用
     * @param entityName 实体标识
     * @param orgViewType 组织视图类型
     * @param userId 当前操作人
     * @return
     */
    public static List<Long> getHasPermissionOrg(String appId, String entityName, String orgViewType,
            Long userId) {
        // The permission item id is passed as a fixed string, and the final true is forwarded as
        // the last argument of getAllPermOrgs.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, orgViewType, appId, entityName,
                "47156aff000000ac", true);
        // 无权限默认返回空集合
        List<Long> hasPermOrgList = result.getHasPermOrgs();
        if (hasPermOrgList == null) {
            return new ArrayList<>();
        } else {
            return hasPermOrgList;
        }
    }

    /**
     * 获取引入基础资料的方法, 优先从临时缓存中取，取不到时按导入属性查询 此方法返回对象有可能为空，需要特别判断空指针
     *
     * @param sourceData 数据集合
     * @param propName Excel导入模板属性名称, 比如牌号-number
     * @param propEntityName 基础资料实体标识
     * @param select 需要获取那些属性, 为空时默认取id
     * @param qFilters 查询基础资料的过滤条件
     * @param tempCache 临时缓存的基础资料
     * 
     */
    public static DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String propName,
            String propEntityName, String select, QFilter[] qFilters, Map<String, Object> tempCache) {
        if (null == sourceData) {
            return null;
        }
        // The field value is normalised first, so a plain map gains an importprop entry naming the
        // key to match on.
        Map<?, ?> dataKeyMap = format4ImportAndApi(sourceData.get(propName));
        String targetInfo = null;
        if (dataKeyMap != null) {
            targetInfo = (String)dataKeyMap.get("importprop");
            // The cache key is the property name, an underscore and the identifying value, for
            // example "material_M001" when importprop is number. This method only reads the cache
            // and never writes to it.
            DynamicObject tempDyn = (DynamicObject)tempCache
                .get(propName + "_" + dataKeyMap.get(targetInfo));
            // An id reference is never queried: the cached object or null is returned as is.
            if (tempDyn == null && !"id".equals(targetInfo)) {
                if (select == null) {
                    select = "id";
                }
                // Default filter: the identifying field equals the value given, such as number =
                // "M001". Caller-supplied filters replace it entirely.
                if (qFilters == null) {
                    qFilters =
                        new QFilter[] {new QFilter(targetInfo, "=", (String)dataKeyMap.get(targetInfo))};
                }
                tempDyn =
                    BusinessDataServiceHelper.loadSingleFromCache(propEntityName, select, qFilters);
            }
            return tempDyn;
        } else {
            return null;
        }
    }

    /**
     * 转换为按Excel导入格式的数据返回
     * 
     * @param sourceData
     * @return
     */
    public static Map<?, ?> format4ImportAndApi(Object sourceData) {
        // JSONObject is tested before Map because fastjson's JSONObject is itself a Map. It is
        // reparsed into a new map, and no importprop entry is added to it.
        if (sourceData instanceof JSONObject) {
            return SerializationUtils.fromJsonString(sourceData.toString(), Map.class);
        } else if (sourceData instanceof Map) {
            // The caller's map is changed in place. id wins over number, and number wins over
            // name. If none of the three is present, no importprop is set.
            Map<String, String> fieldMap = (Map<String, String>)sourceData;
            if (fieldMap.get("id") != null) {
                fieldMap.put("importprop", "id");
            } else if (fieldMap.get("number") != null) {
                fieldMap.put("importprop", "number");
            } else if (fieldMap.get("name") != null) {
                fieldMap.put("importprop", "name");
            }
            return (Map<?, ?>)sourceData;
        } else if (sourceData instanceof JSONArray) {
            // API调用处理
            List<Object> list = new ArrayList<>(((JSONArray)sourceData).size());
            // An API array is wrapped as a map holding its elements in a list under "sourceData".
            Map<String, Object> fieldMap = new HashMap<>(((JSONArray)sourceData).size());
            JSONArray ids = (JSONArray)sourceData;
            for (int i = 0; i < ids.size(); i++) {
                Object id = ids.toArray()[i];
                list.add(id);
            }
            fieldMap.put("sourceData", list);
            return fieldMap;
        } else if (sourceData instanceof ArrayList) {
            // A Java ArrayList is stored as is under "sourceData", without copying.
            Map<String, Object> fieldMap = new HashMap<>(((ArrayList<?>)sourceData).size());
            // 用java集合进行填充，集合里面每个元素都是Object类型
            fieldMap.put("sourceData", sourceData);
            return fieldMap;
        }
        // Any other type, including null, yields null.
        return null;
    }

    public static List<List<Object>> partition(List materialNumber, int partitionSize) {
        int size = materialNumber.size();
        // An empty list yields null rather than an empty list.
        if (size == 0) return null;
        // 将集合化分
        int lastCycle = (int)Math.ceil((double)size / partitionSize);
        int remainder = size % partitionSize;
        int toIndex = 0;
        List<List<Object>> partitionList = new ArrayList<List<Object>>(10);
        int fromIndex;
        for (int i = 0; i < lastCycle; i++) {
            fromIndex = toIndex;
            // Only the last slice is shortened, and only when the size is not an exact multiple.
            if (i == (lastCycle - 1) && remainder != 0) {
                toIndex += remainder;
            } else {
                toIndex += partitionSize;
            }
            // subList returns views backed by the input list, so later changes to that list affect
            // the slices.
            List<Object> partition = materialNumber.subList(fromIndex, toIndex);
            partitionList.add(partition);
        }
        return partitionList;
    }
}
