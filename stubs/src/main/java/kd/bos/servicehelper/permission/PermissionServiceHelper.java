// Stand-in for the host platform's class: the users' org permissions.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 用户的组织权限，读自 perm_userorgperm（用户、组织或全部组织、应用、实体、权限项）；
 * 替身只有一个组织视图，权限按组织逐个授予（orgViewType、includeSub、dimType 不再细分）
 */
public class PermissionServiceHelper {

    public static List<Long> getAllPermissionOrgs(Long userId, String appId, String entityNum, String permItemId) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId).getHasPermOrgs();
    }

    /** 有全部组织权限时，有权组织为全部组织 */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entityNum)
                .and("permitem", "=", permItemId);
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject perm : BusinessDataServiceHelper.load("perm_userorgperm", "org,allorg", filter.toArray())) {
            if (perm.getBoolean("allorg")) {
                List<Long> all = new ArrayList<>();
                for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id", null)) {
                    all.add(org.getLong("id"));
                }
                return new HasPermOrgResult(true, all);
            }
            if (perm.getLong("org_id") != 0 && !orgIds.contains(perm.getLong("org_id"))) {
                orgIds.add(perm.getLong("org_id"));
            }
        }
        return new HasPermOrgResult(false, orgIds);
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String orgViewType, String appId, String entityNum,
            String permItemId, boolean includeSub) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId);
    }

    /** 1 有权限，0 无权限 */
    public static int checkPermission(Long userId, String dimType, Long orgId, String appId, String entityNum,
            String permItemId) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId).getHasPermOrgs().contains(orgId) ? 1 : 0;
    }
}
