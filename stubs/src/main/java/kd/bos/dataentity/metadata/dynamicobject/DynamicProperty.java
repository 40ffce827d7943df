// Stand-in for the host platform's class: a simple property; its subclasses convert what is set to their type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private String name;

    private String alias;

    private LocaleString displayName;

    private IDataEntityType parent;

    private Object defValue;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    /** 由元数据装载时设置名称、别名和标题 */
    public void init(String name, String alias, String caption, IDataEntityType parent) {
        this.name = name;
        this.alias = alias;
        this.displayName = caption == null ? null : new LocaleString(caption);
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    /** 新对象中的默认值 */
    public Object getDefaultValue() {
        return null;
    }

    /** 元数据设定的默认值，未设定时为 null */
    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    /** 把赋入的值转换为本属性的类型 */
    public Object convert(Object value) {
        return value;
    }
}
