/*
 * Checks MaterialMFTInfoAuditSynBOM by building pdm_mftbom records whose entries point at
 * production-info records, firing an EntityEvent that carries the infos' primary keys as strings,
 * and reading the entries back by SQL as "attr|jumplevel". On audit or enable, only the fired
 * infos' entries change: they take the info's attribute, with jump level 1 for 10020 and 0 for
 * 10030 and 10040. Any other operation changes nothing and returns the keys it was given.
 */
package kd.bd.sbd.business.event;

import static kd.bd.sbd.SbdFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.sbd.SbdFixture;
import kd.bos.algo.Row;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class MaterialMFTInfoAuditSynBOMTest {

    /** BOM 分录行：物料属性|跳层 */
    private static List<String> bomRows(DynamicObject bom) {
        List<String> rows = new ArrayList<>();
        // Reads the table directly, ordered by fseq, so the list follows entry order and shows
        // exactly what was saved.
        for (Row row : DB.queryDataSet("test", DBRoute.of("scm"),
                "select fmaterialattr, fisjumplevel from t_pdm_mftbomentry where fid = ? order by fseq",
                new Object[] {bom.getPkValue()})) {
            rows.add(row.getString("fmaterialattr") + "|" + row.getString("fisjumplevel"));
        }
        return rows;
    }

    /** 各分录物料属性为自制，跳层为 jumpLevel */
    private static DynamicObject bom(boolean jumpLevel, DynamicObject... infos) {
        // The number is made unique from a new id so that repeated runs do not collide.
        DynamicObject bom = SbdFixture.create("pdm_mftbom", "number", "BOM-" + SbdFixture.newId());
        for (DynamicObject info : infos) {
            // Every entry starts as 10030 with the given jump level, so any later difference must
            // come from the handler.
            SbdFixture.set(bom.getDynamicObjectCollection("entry").addNew(), "entrymaterial", info,
                    "entrymaterialattr", "10030", "entryisjumplevel", jumpLevel);
        }
        return save(bom);
    }

    /**
     * Keys are passed as strings of the primary keys, the form that handleEvent receives.
     */
    private static void fire(String operation, DynamicObject... infos) {
        List<String> keys = new ArrayList<>();
        for (DynamicObject info : infos) {
            keys.add(String.valueOf(info.getPkValue()));
        }
        new MaterialMFTInfoAuditSynBOM().handleEvent(new EntityEvent(operation, keys));
    }

    @Test
    void auditCopiesAttrAndSetsJumpLevelOnlyForTheAuditedMaterial() {
        DynamicObject phantom = save("bd_materialmftinfo", "materialattr", "10020");
        DynamicObject other = save("bd_materialmftinfo", "materialattr", "10010");
        DynamicObject bom = bom(false, phantom, other);

        // Only the first info is fired, so the second entry keeps its initial 10030|0 even though
        // its own info holds 10010.
        fire("audit", phantom);

        assertEquals(List.of("10020|1", "10030|0"), bomRows(bom));
    }

    @Test
    void leavingVirtualClearsJumpLevel() {
        DynamicObject info = save("bd_materialmftinfo", "materialattr", "10020");
        DynamicObject bom = bom(false, info);
        // Enable is handled like audit and sets the jump level for 10020.
        fire("enable", info);
        assertEquals(List.of("10020|1"), bomRows(bom));

        // Switching the saved info to 10030 and auditing again takes the entry out of 10020, which
        // resets its jump level to 0.
        save(SbdFixture.set(info, "materialattr", "10030"));
        fire("audit", info);
        assertEquals(List.of("10030|0"), bomRows(bom));
    }

    @Test
    void outsourcedClearsJumpLevel() {
        DynamicObject info = save("bd_materialmftinfo", "materialattr", "10040");
        // The entry starts with jump level true, so the expected 0 shows that 10040 actively
        // clears it.
        DynamicObject bom = bom(true, info);

        fire("audit", info);

        assertEquals(List.of("10040|0"), bomRows(bom));
    }

    @Test
    void otherOperationsChangeNothingAndReturnTheKeys() {
        DynamicObject info = save("bd_materialmftinfo", "materialattr", "10020");
        DynamicObject bom = bom(false, info);

        // "save" is not handled: the same key list comes back and the BOM keeps its initial
        // 10030|0 rather than taking the info's 10020.
        Object result = new MaterialMFTInfoAuditSynBOM().handleEvent(
                new EntityEvent("save", List.of(String.valueOf(info.getPkValue()))));

        assertEquals(List.of(String.valueOf(info.getPkValue())), result);
        assertEquals(List.of("10030|0"), bomRows(bom));
    }
}
