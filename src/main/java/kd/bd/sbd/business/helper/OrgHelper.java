/*
 * Looks up the organizations a user may act on for an entity and permission item, and narrows them
 * to enabled bos_org records by a boolean org field. One path asks PermissionServiceHelper for
 * permitted org ids under the sbd app and keeps orgs whose named flag is true. The other path
 * starts from an app's HasPermOrgResult and drops control units or orgs with a named flag set.
 * When the user holds all-org permission, it queries bos_org directly instead of using the id
 * list.
 */
package kd.bd.sbd.business.helper;

import java.util.List;
import java.util.Map;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.utils.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgHelper {


    /**
     * 根据权限获取当前有权限的组织对象集合
     * @param userID
     * @param entityID
     * @param permissionItem
     */
    public static DynamicObjectCollection getAuzOrgByUser(Long userID,String entityID,String permissionItem,String orgType){
        // The app id is fixed to sbd here, unlike ishasAllOrgPerm, which takes it as a parameter.
        List<Long> orgIdList = PermissionServiceHelper.getAllPermissionOrgs(userID,"sbd",entityID,permissionItem);

        // 过滤出已启用且具备指定组织类型的组织
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("bos_org");

        Map<Object, DynamicObject> orgMap =
                BusinessDataServiceHelper.loadFromCache(orgIdList.toArray(),entityType);

        DynamicObjectCollection orgColl = new DynamicObjectCollection(entityType, null);
        for (DynamicObject org : orgMap.values()) {
            // orgType is a field name on bos_org that is read as a boolean, so it must name a
            // boolean field of that entity.
            if (org.getBoolean("enable") && org.getBoolean(orgType)) {
                orgColl.add(org);
            }
        }

        return orgColl;
    }

    /**
     * 根据权限获取当前有权限的组织ID集合
     * @param userID
     * @param entityID
     * @param permissionItem
     */
    public static List<Long> getAuthorizedOrgId(Long userID,String entityID,String permissionItem,String orgType){

        DynamicObjectCollection orgColl = getAuzOrgByUser(userID,entityID,permissionItem,orgType);

        return StringUtils.getIdList(orgColl);
    }

    /**
     * 根据权限获取当前有权限的组织对象
     * @param userID
     * @param entityID
     * @param permissionItem
     */
    public static Map<Object, DynamicObject> getAuthorizedOrgDOMap(Long userID,String entityID,String permissionItem,String orgType){
        // These ids are already filtered by enable and the orgType flag; their bos_org records are
        // reloaded here through an id in filter.
        List<Long> orgIdList = getAuthorizedOrgId(userID,entityID,permissionItem,orgType);

        QFilter[] gpOrgFilters = new QFilter[] { new QFilter("id", "in", orgIdList) };
        return BusinessDataServiceHelper.loadFromCache("bos_org",gpOrgFilters);
    }


    /**
     * 获取用户的组织权限结果
     * @param userID
     * @param appId
     * @param entityID
     * @param permissionItem
     * @return
     */
    public static HasPermOrgResult ishasAllOrgPerm(Long userID,String appId,String entityID,String permissionItem){

        // The app id is passed through, and the raw result, including the all-org flag, is
        // returned without any enable or type filtering.
        return PermissionServiceHelper.getAllPermOrgs(userID,appId,entityID,permissionItem);
    }


    /**
     * 根据orgPermResult获取已授权的组织集合
     * @param orgPermResult
     * @return
     */
    public static DynamicObjectCollection getAuthorizedOrg(HasPermOrgResult orgPermResult){

        // 过滤出已启用且非管控单元的组织
        DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");

        Map<Object, DynamicObject> orgMap =
                BusinessDataServiceHelper.loadFromCache(orgPermResult.getHasPermOrgs().toArray(),orgType);

        DynamicObjectCollection orgColl = new DynamicObjectCollection(orgType, null);
        for (DynamicObject org : orgMap.values()) {
            if (org.getBoolean("enable") && !org.getBoolean("fiscontrolunit")) {
                orgColl.add(org);
            }
        }

        return orgColl;
    }

    /**
     * 根据传入参数获取包含所有有权限组织(排除掉配置项不满足的组织)
     * @param userID
     * @param appId
     * @param entityID
     * @param permissionItem
     * @param excludeType  排除配置项
     * @return
     */
    public static DynamicObjectCollection getAllExcludeTypeOrg(Long userID,String appId,String entityID,String permissionItem,String excludeType){

        HasPermOrgResult orgPermResult = ishasAllOrgPerm(userID,appId,entityID,permissionItem);
        DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
        DynamicObjectCollection orgCol = new DynamicObjectCollection(orgType, null);
        Map<Object, DynamicObject> orgMap = null;
        // Without all-org permission the permitted ids are loaded and filtered in memory. With it,
        // the whole bos_org table is filtered by the same two rules inside the query.
        if (!orgPermResult.hasAllOrgPerm()) {
            orgMap =
                    BusinessDataServiceHelper.loadFromCache(orgPermResult.getHasPermOrgs().toArray(), "bos_org");

            for (DynamicObject org : orgMap.values()) {
                // excludeType names a boolean bos_org field; any org whose flag is true is
                // dropped.
                if(org.getBoolean("enable") && !org.getBoolean(excludeType) ){
                    orgCol.add(org);
                }
            }

        } else {
            // Same rules as the other branch, written as a query: enable equals the enabled status
            // value and the excludeType field is false.
            QFilter qFilter = new QFilter("enable","=", EnableStatusEnum.ENABLE.getValue());
            qFilter.and(new QFilter(excludeType,"=",Boolean.FALSE));
            orgMap =
                    BusinessDataServiceHelper.loadFromCache("bos_org", new QFilter[]{qFilter});

            for (DynamicObject org : orgMap.values()) {
                orgCol.add(org);
            }
        }

        return orgCol;
    }
}
