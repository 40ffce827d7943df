// Stand-in for the host platform's class: the property holding an entry's rows.
package kd.bos.entity.property;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private DynamicObjectType itemType;

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public Object getDefaultValue() {
        return new DynamicObjectCollection(itemType, null);
    }

    @Override
    public Object convert(Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, null);
        if (value instanceof Collection) {
            for (Object row : (Collection<?>) value) {
                rows.add((DynamicObject) row);
            }
        }
        return rows;
    }
}
