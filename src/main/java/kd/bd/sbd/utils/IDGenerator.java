/*
 * Asks the database for a new long id under the t_bd_lot key.
 */
package kd.bd.sbd.utils;

import kd.bos.db.DB;

/**
 * 主键生成器
 */
public class IDGenerator {

    /**
     * 取一个全局唯一的长整型主键
     */
    public long getGlobalId() {
        return DB.genLongId("t_bd_lot");
    }
}
