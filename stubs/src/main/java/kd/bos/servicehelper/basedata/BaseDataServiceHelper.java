// Stand-in for the host platform's class: basedata control (which org may use which record).
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** 组织可用的基础资料：该组织创建的记录 */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        // entityNumber is not read, so every entity gets this created-by-org filter, whereas the
        // platform builds the filter from that entity's control strategy.
        return new QFilter("createorg", "=", orgId);
    }

    /** 物料在该基本单位下可换算的辅助单位（物料单位换算 bd_materialunitconv） */
    public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String type) {
        List<Long> unitIds = new ArrayList<>();
        QFilter filter = new QFilter("material", "=", materialId).and("baseunit", "=", baseUnitId);
        for (DynamicObject row : QueryServiceHelper.query("bd_materialunitconv", "unit", filter.toArray())) {
            unitIds.add(row.getLong("unit"));
        }
        return unitIds;
    }

    /** 可创建该基础资料的组织（基础资料管控设置 bos_basedatactrl） */
    public static List<Long> getCreateOrgList(String entityNumber, String appId) {
        List<Long> orgIds = new ArrayList<>();
        DynamicObject ctrl = loadCtrl(entityNumber);
        if (ctrl != null) {
            for (DynamicObject row : ctrl.getDynamicObjectCollection("createorgs")) {
                orgIds.add(row.getLong("fbasedataid_id"));
            }
        }
        return orgIds;
    }

    /** 该基础资料的管控视图（基础资料管控设置 bos_basedatactrl） */
    public static DynamicObject getCtrlview(String entityNumber) {
        DynamicObject ctrl = loadCtrl(entityNumber);
        return ctrl == null ? null : ctrl.getDynamicObject("ctrlview");
    }

    private static DynamicObject loadCtrl(String entityNumber) {
        return BusinessDataServiceHelper.loadSingle("bos_basedatactrl", "ctrlview,createorgs",
                new QFilter[] {new QFilter("entitynumber", "=", entityNumber)});
    }
}
