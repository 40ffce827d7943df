// Stand-in for the host platform's class: an entity (bill head or entry) with caption and fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {

    private LocaleString displayName;

    private String alias;

    public EntityType(String name) {
        super(name);
    }

    /** 物理表名，为空时数据只在内存存储中 */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** 本实体的字段（不含分录） */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (!(property instanceof EntryProp)) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /** 按标识查找本实体及其下级分录的属性 */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = getProperty(name);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty child : getProperties()) {
            if (child instanceof EntryProp) {
                property = ((EntityType) ((EntryProp) child).getItemType()).findProperty(name);
                if (property != null) {
                    return property;
                }
            }
        }
        return null;
    }
}
