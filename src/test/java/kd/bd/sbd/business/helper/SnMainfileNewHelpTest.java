/*
 * Checks how takeUniqueRange turns a rule's comma-wrapped sncheckrange codes into SQL column
 * fragments: 1 gives the inventory org, 2 the material, 3 the lot number, and 0 or empty gives
 * nothing.
 */
package kd.bd.sbd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bd.sbd.SbdFixture;
import kd.bos.entity.ExtendedDataEntity;

class SnMainfileNewHelpTest {

    private static String range(String sncheckrange) {
        return SnMainfileNewHelp.takeUniqueRange(
                new ExtendedDataEntity(SbdFixture.create("sm_snrule_test", "sncheckrange", sncheckrange)));
    }

    @Test
    void uniqueRangeColumnsFollowTheChosenScope() {
        assertEquals(",t.finvorgid", range(",1,"));
        assertEquals(",t.fmaterialid", range(",2,"));
        assertEquals(",t.flotnumber", range(",3,"));
        // Each fragment starts with a comma, so splitting yields a leading empty string; comparing
        // as a set leaves the order of the columns unchecked.
        assertEquals(Set.of("", "t.finvorgid", "t.flotnumber"), Set.of(range(",1,3,").split(",")));
        assertEquals("", range(",0,"));
        assertEquals("", range(""));
    }
}
