/*
 * Reads a property only if the object's type declares it, so absent objects or properties yield
 * null or false.
 */
package kd.bd.sbd.utils.pdm.mftbom;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态对象取值工具：属性不存在时不报错
 */
public class DynamicObjDataUtil {

    /**
     * 取属性值，对象为空或没有该属性时返回 null
     */
    public static Object getDynamicObjectData(DynamicObject obj, String prop) {
        // The property is first looked up in the type's property collection, so get is never
        // called for an unknown name.
        if (obj == null || obj.getDataEntityType().getProperties().get(prop) == null) {
            return null;
        }
        return obj.get(prop);
    }

    /**
     * 取布尔属性值，对象为空或没有该属性时返回 false
     */
    public static Boolean getDynamicObjectBooleanData(DynamicObject obj, String prop) {
        if (obj == null || obj.getDataEntityType().getProperties().get(prop) == null) {
            return Boolean.FALSE;
        }
        // The property exists here, so the value comes from getBoolean.
        return obj.getBoolean(prop);
    }
}
