/*
 * Checks that isExtistEntity reports an entity as present only when a row with its number is in
 * T_META_ENTITYDESIGN on the meta route, and as absent for a number without such a row.
 */
package kd.bd.sbd.business.pdm.helper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class MaterialBizInfoHelperTest {

    @Test
    void entityExistsOnlyWhenItsDesignIsSaved() {
        DB.execute(DBRoute.meta, "insert into T_META_ENTITYDESIGN (fid, fnumber) values (?, ?)",
                new Object[] {"3WQO9/JX5DFA", "bd_materialplan"});

        assertTrue(MaterialBizInfoHelper.isExtistEntity("bd_materialplan"));
        assertFalse(MaterialBizInfoHelper.isExtistEntity("bd_nosuchentity"));
    }
}
