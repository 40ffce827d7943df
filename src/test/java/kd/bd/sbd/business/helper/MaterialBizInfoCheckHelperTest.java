/*
 * Checks that checkMaterialData returns only those given material ids whose named boolean field is
 * true; here null is passed as the third argument.
 */
package kd.bd.sbd.business.helper;

import static kd.bd.sbd.SbdFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class MaterialBizInfoCheckHelperTest {

    @Test
    void keepsOnlyTheGivenMaterialsWhoseFieldIsTrue() {
        DynamicObject lotManaged = save("bd_material", "number", "M-LOT", "enablelot", true);
        DynamicObject plain = save("bd_material", "number", "M-PLAIN", "enablelot", false);
        // Saved with the field true but never passed in, so its absence shows the result is
        // limited to the given ids.
        DynamicObject notAsked = save("bd_material", "number", "M-OTHER", "enablelot", true);

        Set<Long> result = new MaterialBizInfoCheckHelper().checkMaterialData(
                Set.of((Long) lotManaged.getPkValue(), (Long) plain.getPkValue()), "enablelot", null);

        assertEquals(Set.of((Long) lotManaged.getPkValue()), result);
    }
}
