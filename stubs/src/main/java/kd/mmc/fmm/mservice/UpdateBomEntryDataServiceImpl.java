// Stand-in for the fmm application's service UpdateBomEntryDataService: production BOM entries take the material attribute.
package kd.mmc.fmm.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UpdateBomEntryDataServiceImpl {

    /** 组件为这些记录的生产BOM分录取记录的物料属性 */
    public void syncBomEntry(String entityNumber, Set<Object> ids) {
        Map<Object, DynamicObject> infos = BusinessDataServiceHelper.loadFromCache(entityNumber, "materialattr",
                new QFilter[] {new QFilter("id", "in", ids)});
        DynamicObject[] boms = BusinessDataServiceHelper.load("pdm_mftbom", "entry",
                new QFilter[] {new QFilter("entry.entrymaterial", "in", ids)});
        for (DynamicObject bom : boms) {
            for (DynamicObject row : bom.getDynamicObjectCollection("entry")) {
                DynamicObject info = infos.get(row.get("entrymaterial_id"));
                if (info != null) {
                    row.set("entrymaterialattr", info.get("materialattr"));
                }
            }
        }
        SaveServiceHelper.save(boms);
    }
}
