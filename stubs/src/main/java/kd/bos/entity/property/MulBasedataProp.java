// Stand-in for the host platform's class: a multi-select basedata field, rows holding fbasedataid.
package kd.bos.entity.property;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class MulBasedataProp extends DynamicProperty {

    private EntityType itemType;

    /** 设置所选基础资料，行类型含 pkid 与 fbasedataid */
    public void setBaseEntityId(String baseEntityId) {
        itemType = new EntityType(getName());
        LongProp pkid = new LongProp();
        pkid.init("pkid", null, null, itemType);
        itemType.addProperty(pkid);
        BasedataProp basedata = new BasedataProp();
        basedata.init("fbasedataid", null, null, itemType);
        basedata.setBaseEntityId(baseEntityId);
        itemType.addProperty(basedata);
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Object getDefaultValue() {
        return new DynamicObjectCollection(itemType, null);
    }

    @Override
    public Object convert(Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, null);
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType() == itemType) {
                    rows.add((DynamicObject) item);
                } else {
                    rows.addNew().set("fbasedataid", item);
                }
            }
        }
        return rows;
    }
}
