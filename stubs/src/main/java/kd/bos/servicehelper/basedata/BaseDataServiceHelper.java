// Stand-in for the host platform's class: basedata control (which org may use which record).
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** 组织可用的基础资料：该组织创建的记录 */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String type) {
        throw new UnsupportedOperationException("material issue");
    }

    public static List<Long> getCreateOrgList(String entityNumber, String appId) {
        throw new UnsupportedOperationException("material issue");
    }

    public static DynamicObject getCtrlview(String entityNumber) {
        throw new UnsupportedOperationException("material issue");
    }
}
