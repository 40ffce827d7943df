// Stand-in for the host platform's class: a long integer field (also the primary key).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {

    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public Object convert(Object value) {
        return DecimalProp.toDecimal(value).longValue();
    }
}
