// Stand-in for the host platform's class: an integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {

    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public Object convert(Object value) {
        return DecimalProp.toDecimal(value).intValue();
    }
}
