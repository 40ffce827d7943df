// Stand-in for the host platform's class: a basedata field; an id set into it becomes a reference to that record.
// Its complex type is a view of the target for walking metadata: the target's fields, the basedata fields among
// them seeing only id, number and name of theirs, so that a walk through self-references (masterid) ends.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends DynamicProperty {

    private String baseEntityId;

    private String displayProp = "name";

    private DynamicObjectType complexType;

    /** 属于某个引用视图的字段：它的引用只带主键、编码和名称 */
    private boolean inReference;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public DynamicObjectType getComplexType() {
        if (complexType == null) {
            complexType = referenceType(EntityMetadataCache.getDataEntityType(baseEntityId), inReference);
        }
        return complexType;
    }

    private static MainEntityType referenceType(MainEntityType target, boolean brief) {
        MainEntityType type = target instanceof BasedataEntityType ? new BasedataEntityType(target.getName())
                : new MainEntityType(target.getName());
        type.setDisplayName(target.getDisplayName());
        type.setDBRouteKey(target.getDBRouteKey());
        for (IDataEntityProperty property : target.getProperties()) {
            if (brief && !"id".equals(property.getName()) && !"number".equals(property.getName())
                    && !"name".equals(property.getName())) {
                continue;
            }
            if (property instanceof BasedataProp) {
                BasedataProp source = (BasedataProp) property;
                BasedataProp ref = source instanceof AssistantProp ? new AssistantProp() : new BasedataProp();
                ref.init(source.getName(), source.getAlias(),
                        source.getDisplayName() == null ? null : source.getDisplayName().toString(), type);
                ref.setBaseEntityId(source.baseEntityId);
                ref.setDisplayProp(source.displayProp);
                ref.inReference = true;
                property = ref;
            }
            type.addProperty(property);
        }
        return type;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        String text = value.toString().trim();
        if (text.isEmpty() || (value instanceof Number || text.matches("-?\\d+")) && new BigDecimal(text).signum() == 0) {
            return null;
        }
        return new DynamicObject(EntityMetadataCache.getDataEntityType(baseEntityId), value);
    }
}
