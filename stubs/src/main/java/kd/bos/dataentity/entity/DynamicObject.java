// Stand-in for the host platform's class: a data record of a DynamicObjectType; values are converted to the
// property's type on set, paths ("a.b.c", "x_id") go through references, and a reference knows only its id
// until another property is read, then it is read from the store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDException;
import kd.bos.orm.DataStore;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new HashMap<>();

    private boolean reference;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty dynamicProperty = (DynamicProperty) property;
            Object defValue = dynamicProperty.getDefValue();
            values.put(property.getName(), defValue == null ? dynamicProperty.getDefaultValue() : dynamicProperty.convert(defValue));
        }
    }

    /** 对主键为 pk 的记录的引用，首次读取其他属性时从存储装载 */
    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        IDataEntityProperty key = type.getPrimaryKey();
        values.put(key.getName(), ((DynamicProperty) key).convert(pk));
        reference = true;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        IDataEntityProperty key = type.getPrimaryKey();
        return key == null ? null : values.get(key.getName());
    }

    public Object get(String name) {
        IDataEntityProperty property = type.getProperties().get(name);
        if (property != null) {
            load(property);
            return values.get(name);
        }
        BasedataProp basedata = idProperty(name);
        if (basedata != null) {
            DynamicObject ref = (DynamicObject) get(basedata.getName());
            return ref == null ? 0L : ref.getPkValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperties().get(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        throw new KDException("property " + name + " not found in " + type.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty property = type.getProperties().get(name);
        if (property == null && idProperty(name) != null) {
            property = idProperty(name);
        }
        if (property == null) {
            throw new KDException("property " + name + " not found in " + type.getName());
        }
        load(property);
        values.put(property.getName(), ((DynamicProperty) property).convert(value));
    }

    private BasedataProp idProperty(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        IDataEntityProperty property = type.getProperties().get(name.substring(0, name.length() - 3));
        return property instanceof BasedataProp ? (BasedataProp) property : null;
    }

    private void load(IDataEntityProperty property) {
        if (reference && property != type.getPrimaryKey()) {
            reference = false;
            DynamicObject stored = DataStore.find(type.getName(), getPkValue());
            if (stored != null) {
                values.putAll(stored.values);
            }
        }
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return DecimalProp.toDecimal(get(name)).longValue();
    }

    public int getInt(String name) {
        return DecimalProp.toDecimal(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : DecimalProp.toDecimal(value);
    }

    public boolean getBoolean(String name) {
        return BooleanProp.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    /** 深拷贝：分录逐行拷贝，引用只保留主键 */
    public DynamicObject copy() {
        if (reference) {
            return new DynamicObject(type, getPkValue());
        }
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            copy.values.put(entry.getKey(), copyValue(entry.getValue()));
        }
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return DataStore.isEmpty(ref.getPkValue()) ? null : new DynamicObject(ref.type, ref.getPkValue());
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
            for (DynamicObject row : rows) {
                copy.add(row.copy());
            }
            return copy;
        }
        if (value instanceof LocaleString) {
            OrmLocaleValue copy = new OrmLocaleValue();
            copy.putAll((LocaleString) value);
            return copy;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
