/*
 * Checks MaterialMFTInfoAuditSynMaterialAttr using the infos, attr and logs helpers from
 * MaterialAttrSyncHelperTest. infos("10030", "10020") is used as a plan record at index 0 holding
 * 10030 and a production-info record at index 1 holding 10020. On audit, the plan receives 10020
 * and one log line is written. A draft plan with the same master and creating org keeps its value.
 */
package kd.bd.sbd.business.event;

import static kd.bd.sbd.business.pdm.helper.MaterialAttrSyncHelperTest.attr;
import static kd.bd.sbd.business.pdm.helper.MaterialAttrSyncHelperTest.infos;
import static kd.bd.sbd.business.pdm.helper.MaterialAttrSyncHelperTest.logs;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.sbd.SbdFixture;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;

class MaterialMFTInfoAuditSynMaterialAttrTest {

    private static Object fire(String operation, DynamicObject mft) {
        return new MaterialMFTInfoAuditSynMaterialAttr().handleEvent(
                new EntityEvent(operation, List.of(String.valueOf(mft.getPkValue()))));
    }

    @Test
    void auditCopiesTheAttrToTheAuditedPlanAndLogsIt() {
        DynamicObject[] infos = infos("10030", "10020");
        DynamicObject plan = infos[0];
        DynamicObject mft = infos[1];
        // The draft shares masterid and createorg with the plan but has status A, so the assertion
        // below shows that only non-draft plans are updated.
        DynamicObject draft = SbdFixture.save("mpdm_materialplan", "masterid", plan.get("masterid"),
                "createorg", plan.get("createorg"), "materialattr", "10030", "status", "A", "enable", "1");

        assertEquals(List.of(String.valueOf(mft.getPkValue())), fire("audit", mft));

        assertEquals("10020", attr(plan));
        assertEquals("10030", attr(draft));
        // The log line holds the source, the plan id, the old and new attribute captions, an empty
        // field, the material number, a name and the current fixture user.
        assertEquals(List.of("生产同步计划|" + plan.getPkValue() + "|自制|虚拟||" + mft.getString("masterid.number")
                + "|电机|测试员"), logs(mft));
    }

    @Test
    void otherOperationsDoNothing() {
        DynamicObject[] infos = infos("10030", "10020");

        // Operations other than audit return the keys unchanged and neither update the plan nor
        // write a log.
        assertEquals(List.of(String.valueOf(infos[1].getPkValue())), fire("save", infos[1]));

        assertEquals("10030", attr(infos[0]));
        assertEquals(List.of(), logs(infos[1]));
    }
}
