/*
 * Event handler that, when material production-info records are audited or enabled, copies each
 * record's material attribute onto every production BOM entry that uses it, and recomputes the
 * entry's jump-level flag. Both queries are filtered by the same id list, so the business keys
 * serve as production-info ids and as entry material ids. The first query builds an
 * id-to-attribute map and the second supplies the entries. Only entries whose attribute or flag
 * actually changes are written back, in one batch SQL update on the scm route. Both data sets are
 * closed in the finally block.
 */
package kd.bd.sbd.business.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 物料生产信息审核/启用时，同步生产BOM分录的物料属性和跳层标识
 * 
 */
public class MaterialMFTInfoAuditSynBOM implements IEventServicePlugin {

    @Override
    public Object handleEvent(KDBizEvent event) {
        EntityEvent entityEvent = (EntityEvent) event;
        List<String> businessKeys = entityEvent.getBusinesskeys();
        String operation = entityEvent.getOperation();
        // Any other operation skips all work, but the business keys are still returned.
        if ("audit".equals(operation) || "enable".equals(operation)) {
            // NumberUtils.toLong turns a key that cannot be parsed into 0 instead of throwing.
            List<Long> ids = businessKeys.stream().map(NumberUtils::toLong).collect(Collectors.toList());
            DataSet dataSet = null;
            DataSet bomEntryDataSet = null;
            try {
                dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialmftinfo",
                    "id,materialattr", new QFilter[] {new QFilter("id", "in", ids)}, null);
                // Entry columns are aliased to plain names so the loop below can read them as id,
                // entrymaterial, entrymaterialattr and entryisjumplevel.
                bomEntryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom",
                    "entry.id id,entry.entrymaterialattr entrymaterialattr,entry.entrymaterial entrymaterial,entry.entryisjumplevel entryisjumplevel",
                    new QFilter[] {new QFilter("entry.entrymaterial", "in", ids)}, null);

                Map<Long, String> map = new HashMap<>(8);
                for (Row row : dataSet) {
                    // A later row with the same id would overwrite the earlier attribute.
                    map.put(row.getLong("id"), row.getString("materialattr"));
                }
                List<Object[]> updateList = new ArrayList<>(ids.size());
                for (Row row : bomEntryDataSet) {
                    Long entryId = row.getLong("id");
                    Long entrymaterial = row.getLong("entrymaterial");
                    String entryMaterialAttr = row.getString("entrymaterialattr");
                    // The flag is read twice: one copy keeps the stored value for the change test,
                    // and the other is updated by the rules below.
                    Boolean oldentryisjumplevel = row.getBoolean("entryisjumplevel");
                    Boolean entryisjumplevel = row.getBoolean("entryisjumplevel");
                    // Skips entries whose material had no production-info row in the first query.
                    if (map.get(entrymaterial) == null) {
                        continue;
                    }
                    String materialAttr = map.get(entrymaterial);
                    // The flag is switched on when it is off and the new attribute is "10020".
                    // Because && binds tighter than ||, it is switched off when it is on and
                    // either the entry's old attribute was "10020" and the new one is not, or the
                    // new attribute is "10040". For example, an entry with the flag off whose
                    // material now has "10020" gets true and is queued.
                    if (!entryisjumplevel && "10020".equals(materialAttr)) {
                        entryisjumplevel = true;
                    } else if (entryisjumplevel && ("10020".equals(entryMaterialAttr) && !"10020".equals(materialAttr)
                        || "10040".equals(materialAttr))) {
                        entryisjumplevel = false;
                    }

                    // Entries where neither value changes are left out of the batch.
                    if (isDiffBoolean(entryisjumplevel, oldentryisjumplevel)
                        || isDiffString(materialAttr, entryMaterialAttr)) {
                        // The array order matches the placeholders in the SQL: attribute, flag,
                        // entry id.
                        updateList.add(new Object[] {materialAttr, entryisjumplevel, entryId});
                    }
                }

                // 执行更新
                String sql = "update t_pdm_mftbomentry set fmaterialattr = ?,fisjumplevel = ? where fentryid = ?";
                // The batch call is skipped when nothing changed.
                if (!updateList.isEmpty()) {
                    DB.executeBatch(DBRoute.of("scm"), sql, updateList);
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (bomEntryDataSet != null) {
                    bomEntryDataSet.close();
                }
            }
        }
        return businessKeys;
    }

    /**
     * 比较布尔类型参数是否有差异
     * 
     * @param b1 参数1
     * @param b2 参数2
     * @return true:有差异 false:没有差异
     */
    public boolean isDiffBoolean(boolean b1, boolean b2) {
        // Equivalent to b1 != b2.
        return (b1 && b2 == false) || (b1 == false && b2);
    }

    /**
     * 比较对象参数是否有差异
     * 
     * @param s1 对象参数1
     * @param s2 对象参数2
     * @return true:有差异 false:没有差异
     */
    public boolean isDiffString(String s1, String s2) {
        // Two nulls count as equal. One null and one non-null count as different. Otherwise
        // String.equals decides.
        if (s1 == null && s2 == null) {
            return false;
        }
        return s1 == null || s2 == null || !s1.equals(s2);
    }
}
