package com.torrorex.l2cache.constant;

/**
 * Description: 本地缓存默认配置
 *
 */
public class CacheDefaultConfig {
    /**
     * 默认支持的本地缓存数量
     */
    public static final int BASE_OBJECT_CACHE_L1_LIMIT = 100;

    /**
     * 是否支持缓存空值
     */
    public static final boolean BASE_OBJECT_CACHE_NULL = true;

    /**
     * 缓存更新是否需要广播
     */
    public static final boolean BASE_OBJECT_CACHE_BROADCAST = false;

    /**
     * 缓存更新是否支持多版本
     */
    public static final boolean BASE_OBJECT_CACHE_VERSION = false;

}
