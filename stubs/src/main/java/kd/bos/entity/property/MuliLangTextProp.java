// Stand-in for the host platform's class: a multi-language text field, its value an OrmLocaleValue.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {

    @Override
    public Object getDefaultValue() {
        return new OrmLocaleValue();
    }

    @Override
    public Object convert(Object value) {
        OrmLocaleValue result = new OrmLocaleValue();
        if (value instanceof LocaleString) {
            result.putAll((LocaleString) value);
        } else if (value instanceof ILocaleString) {
            result.setLocaleValue(((ILocaleString) value).getLocaleValue());
        } else if (value != null) {
            result.setLocaleValue(value.toString());
        }
        return result;
    }
}
