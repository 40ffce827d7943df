/*
 * isExtistEntity tells whether an entity number has a design record in the metadata database. It
 * queries T_META_ENTITYDESIGN by fnumber and returns true only when the first row has a non-blank
 * fid. No row gives false.
 */
package kd.bd.sbd.business.pdm.helper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MaterialBizInfoHelper {

    public static boolean isExtistEntity(String entityId) {

        String oql = "select fid from T_META_ENTITYDESIGN where fnumber = ?";
        try(DataSet dataSet = DB.queryDataSet(MaterialAttrSyncHelper.class.getSimpleName(),
                DBRoute.meta, oql, new Object[]{entityId})){
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                String fparentid = row.getString("fid");
                if (StringUtils.isNotBlank(fparentid)) {
                    return true;
                }
            }
        }
        return false;

    }
}
