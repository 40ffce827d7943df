// Stand-in for the host platform's class: the rows of an entry (or any list of DynamicObjects of one type).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** 新增一行并返回，分录行的序号为行位置 */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        if (type.getProperty("seq") != null) {
            row.set("seq", size());
        }
        return row;
    }
}
