/*
 * Tests MaterialAttrSyncHelper.materialAttrSync, which copies the material attribute of approved
 * plan infos onto the production info of the same material and org. It also writes one log row per
 * production info. The public static helpers build such info pairs, read the logs and reload an
 * attribute, so other tests can reuse them.
 */
package kd.bd.sbd.business.pdm.helper;

import static kd.bd.sbd.SbdFixture.newId;
import static kd.bd.sbd.SbdFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialAttrSyncHelperTest {

    /** 同一物料、组织的 {物料计划信息, 物料生产信息}，均已审核可用 */
    public static DynamicObject[] infos(String planAttr, String mftAttr) {
        // Each call makes a new material and org, so every pair is separate and its logs can be
        // told apart.
        DynamicObject material = save("bd_material", "number", "M-" + newId(), "name", "电机");
        DynamicObject org = save("bos_org", "number", "O-" + newId());
        // Index 0 is the plan info and index 1 the production info; both are saved approved and
        // enabled.
        return new DynamicObject[] {
            save("mpdm_materialplan", "masterid", material, "createorg", org, "materialattr", planAttr, "status", "C", "enable", "1"),
            save("bd_materialmftinfo", "masterid", material, "createorg", org, "materialattr", mftAttr, "status", "C", "enable", "1")};
    }

    /** 物料生产信息的同步日志：操作|计划信息|修改前|修改后|错误|物料编码|物料名称|操作人 */
    public static List<String> logs(DynamicObject mft) {
        List<String> logs = new ArrayList<>();
        // Loads every sync log row for the production info, each joined into one string.
        for (DynamicObject log : BusinessDataServiceHelper.load("bd_materialattrsynclog", "*",
                new QFilter("materialmftid", "=", mft.getPkValue()).toArray())) {
            logs.add(String.join("|", log.getString("opname"), log.getString("materialplanid"), log.getString("prevalue"),
                    log.getString("nextvalue"), log.getString("errorinfo"), log.getString("materialnumber"),
                    log.getString("materialname"), log.getString("username")));
        }
        return logs;
    }

    public static String attr(DynamicObject obj) {
        // Reloads by pk and entity name, so the value read is the stored one and not the in-memory
        // copy.
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName()).getString("materialattr");
    }

    @Test
    void planAttrGoesToMftInfoThroughTheModulesServiceAndRefusalsAreLogged() {
        DynamicObject[] ok = infos("10040", "10010");
        // An empty plan attribute is the case the sync refuses.
        DynamicObject[] empty = infos("", "10030");

        // Both plan pks are passed in one call, together with the plan entity name.
        MaterialAttrSyncHelper.materialAttrSync(Set.of(ok[0].getPkValue(), empty[0].getPkValue()), "mpdm_materialplan");

        String number = ok[1].getString("masterid.number");
        // The production info now carries the plan's attribute 10040.
        assertEquals("10040", attr(ok[1]));
        // The log holds display names, not codes, for the values before and after, plus the
        // material number and name and the user.
        assertEquals(List.of("计划同步生产|" + ok[0].getPkValue() + "|外购|委外||" + number + "|电机|测试员"), logs(ok[1]));
        // The refused pair keeps its production attribute unchanged.
        assertEquals("10030", attr(empty[1]));
        // The refusal is logged with empty before and after values and the error text.
        assertEquals(List.of("计划同步生产|" + empty[0].getPkValue() + "|||物料属性“”不是可选的值。|"
                + empty[1].getString("masterid.number") + "|电机|测试员"), logs(empty[1]));
    }
}
