/*
 * Lazily created singleton that returns deep copies of cached values, so that changing a returned
 * object cannot change the cached one. Copying is a Java serialization round trip, skipped for
 * null, enums and the listed immutable types.
 */
package com.torrorex.l2cache.tools;

import com.alicp.jetcache.support.JavaValueDecoder;
import com.alicp.jetcache.support.JavaValueEncoder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 缓存对象的拷贝工具, 保证缓存中的对象不被外部修改
 *
 */
public class CachedBeanCopier {
    private static CachedBeanCopier instance;
    //不可变类型, 无需拷贝
    private static final Set<Class<?>> IMMUTABLE_TYPES = new HashSet<>(Arrays.asList(String.class, Integer.class,
            Long.class, Short.class, Byte.class, Double.class, Float.class, Boolean.class, Character.class));

    public static CachedBeanCopier getInstance() {
        if (instance == null) {
            synchronized (CachedBeanCopier.class) {
                if (instance == null) {
                    instance = new CachedBeanCopier();
                }
            }
        }
        return instance;
    }

    private CachedBeanCopier() {
    }

    /**
     * 深拷贝(与写入redis时相同的java序列化)
     *
     * @param value 对象
     * @return 拷贝
     */
    public <V> V copy(V value) {
        // The class is matched exactly, so an Integer is returned as-is while an AtomicInteger or
        // a List is copied.
        if (value == null || value instanceof Enum || IMMUTABLE_TYPES.contains(value.getClass())) {
            return value;
        }
        // The value goes through the same Java serialization encoder and decoder, so it and
        // everything it references must be serializable.
        return (V) JavaValueDecoder.INSTANCE.apply(JavaValueEncoder.INSTANCE.apply(value));
    }
}
