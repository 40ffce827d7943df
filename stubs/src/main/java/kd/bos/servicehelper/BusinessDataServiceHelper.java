// Stand-in for the host platform's class: loads whole objects of an entity from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = DataStore.find(type.getName(), pk);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * selectProperties is ignored: whole objects come back, while the platform fills only the
     * listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.find(entityName, pk);
    }

    /**
     * The selectProperties argument is ignored here too, and the whole object is returned.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return DataStore.find(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = DataStore.load(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return DataStore.find(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return toMap(load(pks, type));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return toMap(load(pks, EntityMetadataCache.getDataEntityType(entityName)));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return toMap(load(entityName, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return toMap(load(entityName, selectProperties, filters));
    }

    private static Map<Object, DynamicObject> toMap(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
