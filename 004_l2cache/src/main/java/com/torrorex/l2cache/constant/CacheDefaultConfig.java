package com.torrorex.l2cache.constant;

/**
 * 默认的常量配置
 *
 *
 */
public class CacheDefaultConfig {
    /**
     * 基础对象级别缓存的l1最大容量
     */
    public static final int BASE_OBJECT_CACHE_L1_LIMIT = 100;

    /**
     * 设置是否允许 null 值
     */
    public static final boolean BASE_OBJECT_CACHE_NULL = true;

    /**
     * 设置是否允许 Key 为 null 的值
     */
    public static final boolean ALLOW_CACHE_KEY_NULL = false;



    /**
     * Key 为 null 时使用的默认值
     */
    public static final String CACHE_KEY_NULL_DEFAULT_VALUE = "null";

    /**
     * 基础对象级别缓存的是否开启广播.
     */
    public static final boolean BASE_OBJECT_CACHE_BROADCAST = false;

    /**
     * 基础对象级别缓存的是否开启版本控制.
     */
    public static final boolean BASE_OBJECT_CACHE_VERSION = true;
}
