/*
 * Event handler that, when material production-info records are audited or enabled, passes their
 * ids to MaterialAttrSyncHelper.materialAttrSync together with the entity name bd_materialmftinfo.
 * The business keys are returned unchanged whatever the operation.
 */
package kd.bd.sbd.business.event;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.sbd.business.pdm.helper.MaterialAttrSyncHelper;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 物料生产信息审核/启用时同步物料属性
 * 
 */
public class MaterialMFTInfoAuditSynMaterialAttr implements IEventServicePlugin {

    @Override
    public Object handleEvent(KDBizEvent event) {
        EntityEvent entityEvent = (EntityEvent) event;
        List<String> businessKeys = entityEvent.getBusinesskeys();
        String operationKey = entityEvent.getOperation();
        if ("audit".equals(operationKey) || "enable".equals(operationKey)) {
            // Unparseable keys become 0 through NumberUtils.toLong.
            List<Long> ids = businessKeys.stream().map(NumberUtils::toLong).collect(Collectors.toList());
            // The set removes duplicate ids before the sync call.
            Set<Object> materialInfoIds = new HashSet<Object>(ids);
            MaterialAttrSyncHelper.materialAttrSync(materialInfoIds, "bd_materialmftinfo");
        }
        return businessKeys;
    }
}
