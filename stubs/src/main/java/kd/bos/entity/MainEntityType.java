// Stand-in for the host platform's class: the main entity of a bill or basedata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private String dbRouteKey;

    public MainEntityType(String name) {
        super(name);
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /** 单据头及全部分录、子分录，按标识 */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collect(this, entities);
        return entities;
    }

    private static void collect(EntityType type, Map<String, EntityType> entities) {
        entities.put(type.getName(), type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                collect((EntityType) ((EntryProp) property).getItemType(), entities);
            }
        }
    }
}
