/*
 * Tests MaterialHelper's flag reads and unit check. The flags are read from a material that is
 * either set as a reference object or reloaded by id, and null gives false. checkUnit accepts a
 * unit only when a conversion row links it to that material and base unit.
 */
package kd.bd.sbd.business.pdm.helper;

import static kd.bd.sbd.SbdFixture.newId;
import static kd.bd.sbd.SbdFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.sbd.SbdFixture;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class MaterialHelperTest {

    @Test
    void flagsComeFromTheMasterOrFromAReload() {
        DynamicObject auxpty = save("bd_material", "number", "M-" + newId(), "isuseauxpty", true);
        DynamicObject version = save("bd_material", "number", "M-" + newId(), "isenablematerialversion", true);
        // masterid is set to the material's pk instead of the object, yet the flag still reads
        // true.
        DynamicObject mft = SbdFixture.create("bd_materialmftinfo", "masterid", auxpty.getPkValue());
        // The queried row holds only id, yet the version flag reads true, so the helper reloads
        // the material by id.
        DynamicObject row = QueryServiceHelper.query("bd_material", "id",
                new QFilter("id", "=", version.getPkValue()).toArray()).get(0);

        // Each object shows only the one flag that is set on its material, and null gives false
        // for both flags.
        assertEquals(List.of(true, false, false, true, false, false),
                List.of(MaterialHelper.isUseAuxpty(mft), MaterialHelper.isEnableMaterialVersion(mft),
                        MaterialHelper.isUseAuxpty(row), MaterialHelper.isEnableMaterialVersion(row),
                        MaterialHelper.isUseAuxpty(null), MaterialHelper.isEnableMaterialVersion(null)));
    }

    @Test
    void checkUnitAcceptsTheMaterialsUnitsOfThatBaseUnit() {
        long material = newId();
        long kg = newId();
        long g = newId();
        long pcs = newId();
        long box = newId();
        save("bd_materialunitconv", "material", material, "baseunit", kg, "unit", g);
        // Two conversion rows for the same material: g under base unit kg, and box under base unit
        // pcs.
        save("bd_materialunitconv", "material", material, "baseunit", pcs, "unit", box);

        assertTrue(MaterialHelper.checkUnit(material, kg, g));
        // box belongs to base unit pcs, so pairing it with kg fails.
        assertFalse(MaterialHelper.checkUnit(material, kg, box));
        assertTrue(MaterialHelper.checkUnit(material, pcs, box));
    }
}
