/*
 * Checks that OperatorHelper.disableAllOperator sets finvalid to 1 for the listed operators' group
 * entries while an unlisted one stays 0, and that empty or null input returns without throwing.
 */
package kd.bd.sbd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.sbd.SbdFixture;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class OperatorHelperTest {

    private static String invalid(long operatorId) {
        return DB.query(DBRoute.of("sys"), "select finvalid from t_bd_operatorgroupentry where foperatorid = ?",
                new Object[] {operatorId}, rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void disablesTheOperatorsInBatchesOfAThousand() {
        // 1001 rows are inserted and one removed, leaving 1000 listed operators, with index 999
        // the last of them.
        List<Long> operators = new ArrayList<>();
        for (int i = 0; i < 1001; i++) {
            long operator = SbdFixture.newId();
            operators.add(operator);
            DB.execute(DBRoute.of("sys"), "insert into t_bd_operatorgroupentry (fentryid, fid, foperatorid) values (?, ?, ?)",
                    new Object[] {SbdFixture.newId(), 1L, operator});
        }
        long untouched = operators.remove(500);

        OperatorHelper.disableAllOperator(operators);

        assertEquals("1", invalid(operators.get(0)));
        assertEquals("1", invalid(operators.get(999)));
        // The removed operator keeps 0, so the update is limited to the given ids.
        assertEquals("0", invalid(untouched));
    }

    @Test
    void emptyListChangesNothing() {
        OperatorHelper.disableAllOperator(new ArrayList<>());
        OperatorHelper.disableAllOperator(null);
    }
}
