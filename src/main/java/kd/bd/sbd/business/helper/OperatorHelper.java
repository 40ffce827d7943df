/*
 * Marks operator group entries as invalid for a list of operator ids. Writes run in batches of at
 * most batchSize ids, and each batch is one raw SQL update on the sys route inside its own
 * TX.required block.
 */
package kd.bd.sbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 人员帮助类
 **/
public class OperatorHelper {

    private static final Log log = LogFactory.getLog(OperatorHelper.class);
    private static final int batchSize = 1000;

    /**
     * 根据id列表禁用操作员
     *
     * @param pks 操作员id列表
     */
    public static void disableAllOperator(List<Long> pks) {
        // Null or empty input only logs and returns.
        if (pks == null || pks.isEmpty()) {
            log.info("Disable All Operator，perform bill's number is zero");
            return;
        }
        List<Long> operatorList = new ArrayList<>(batchSize);
        for (Long pk : pks) {
            operatorList.add(pk);
            // 每1000条数据执行一次sql
            if (operatorList.size() < batchSize) {
                // Example: 2500 ids run two full batches here and leave 500 for the update after
                // the loop.
                continue;
            }
            try (TXHandle tx = TX.required()) {
                try {
                    updateOperator(operatorList);
                    // Cleared only after a successful update, so the same list then collects the
                    // next batch.
                    operatorList.clear();
                } catch (Exception ex) {
                    // The failing batch is marked for rollback and the exception is rethrown, so
                    // ids after it are never updated.
                    tx.markRollback();
                    log.error("disableAllOperator，some thing wrong was happend :" + ex.getMessage());
                    throw ex;
                }
            }
        }
        // 所有任务结束后，如果operatorList中还有数据，再执行一次
        if (!operatorList.isEmpty()) {
            try (TXHandle tx = TX.required()) {
                try {
                    updateOperator(operatorList);
                } catch (Exception ex) {
                    tx.markRollback();
                    log.error("disableAllOperator，some thing wrong was happend :" + ex.getMessage());
                    throw ex;
                }
            }
        }
    }

    private static void updateOperator(List<Long> operatorList) {
        String sql = "update t_bd_operatorgroupentry set finvalid='1' where foperatorid in ";
        // List.toString gives [1, 2], and the bracket swap turns it into the SQL list (1, 2);
        // callers never pass an empty list here.
        DB.execute(DBRoute.of("sys"), sql + operatorList.toString().replace('[', '(').replace(']', ')'));
    }

}
