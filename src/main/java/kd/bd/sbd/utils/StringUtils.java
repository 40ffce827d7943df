/*
 * Null-safe string checks and a helper that lists the ids of a collection.
 */
package kd.bd.sbd.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 字符串及集合工具
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        // Trimming makes whitespace-only strings blank, though isEmpty calls them non-empty.
        return str == null || str.trim().isEmpty();
    }

    /**
     * 取数据集合的主键列表
     */
    public static List<Long> getIdList(DynamicObjectCollection objs) {
        // Reads each object's id property as a long, in the collection's order; a null collection
        // throws NullPointerException.
        List<Long> ids = new ArrayList<>(objs.size());
        for (DynamicObject obj : objs) {
            ids.add(obj.getLong("id"));
        }
        return ids;
    }
}
