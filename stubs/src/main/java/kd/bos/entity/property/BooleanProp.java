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
        return toBoolean(value);
    }

    /** '1'/'0'、"true" 与布尔值统一读为布尔，空为 false */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value == null ? "" : value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}
