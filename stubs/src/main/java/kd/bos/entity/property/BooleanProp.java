// Stand-in for the host platform's class: a check box field ('1'/'0', "true" and booleans alike).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value == null ? "" : value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}
