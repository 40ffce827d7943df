// Stand-in for the host platform's class: finds which basedata records are referenced by other records.
package kd.bos.basedataref;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.DataStore;

public class BaseDataCheckRefrence {

    /** 被引用的主键 -> 引用它的实体名：存储中任一记录（含分录、多选基础资料行）的基础资料字段指向该主键即为被引用 */
    public Map<Object, Object> checkRef(BasedataEntityType type, Object[] pks) {
        Map<String, Object> wanted = new HashMap<>();
        for (Object pk : pks) {
            wanted.put(String.valueOf(pk), pk);
        }
        Map<Object, Object> result = new LinkedHashMap<>();
        for (String entity : DataStore.entityNames()) {
            for (DynamicObject obj : DataStore.all(entity)) {
                collect(obj, type.getName(), wanted, entity, result);
            }
        }
        return result;
    }

    private static void collect(DynamicObject obj, String baseEntity, Map<String, Object> wanted, String entity,
            Map<Object, Object> result) {
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            Object value = obj.get(property.getName());
            if (value instanceof DynamicObject && property instanceof BasedataProp
                    && baseEntity.equals(((BasedataProp) property).getBaseEntityId())) {
                Object pk = wanted.get(String.valueOf(((DynamicObject) value).getPkValue()));
                if (pk != null) {
                    result.putIfAbsent(pk, entity);
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    collect(row, baseEntity, wanted, entity, result);
                }
            }
        }
    }
}
