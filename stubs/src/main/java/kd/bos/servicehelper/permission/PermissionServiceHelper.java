// Stand-in for the host platform's class: the users' org permissions.
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static List<Long> getAllPermissionOrgs(Long userId, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("permission stand-in: org-permission issue");
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("permission stand-in: org-permission issue");
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String orgViewType, String appId, String entityNum,
            String permItemId, boolean includeSub) {
        throw new UnsupportedOperationException("permission stand-in: org-permission issue");
    }

    public static int checkPermission(Long userId, String dimType, Long orgId, String appId, String entityNum,
            String permItemId) {
        throw new UnsupportedOperationException("permission stand-in: org-permission issue");
    }
}
