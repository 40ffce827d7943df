// Stand-in for the host platform's class: the org structure.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {

    /** 根组织：最先保存的没有上级的组织 */
    public static long getRootOrgId() {
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,parent", null)) {
            if (org.getDynamicObject("parent") == null) {
                return org.getLong("id");
            }
        }
        throw new KDException("no root org in bos_org");
    }
}
