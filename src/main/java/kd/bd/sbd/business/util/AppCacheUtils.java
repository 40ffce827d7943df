/*
 * Keeps values in a process-wide ConcurrentHashMap as JSON strings; each get parses a new object,
 * so changing it does not change the cache.
 */
package kd.bd.sbd.business.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

/**
 * 应用缓存：值按 JSON 存取，同分布式缓存的序列化方式
 */
public class AppCacheUtils {

    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    public static void put(String key, Object value) {
        CACHE.put(key, JSON.toJSONString(value));
    }

    public static <T> T get(String key, Class<T> clazz) {
        String value = CACHE.get(key);
        // A missing key gives null.
        return value == null ? null : JSON.parseObject(value, clazz);
    }
}
