package com.torrorex.l2cache.constant;

/**
 * l2Cache常量模块
 *
 *
 */
public class BaseCacheString {
    /**
     * 基础对象级别缓存名称
     */
    public static final String BASE_OBJECT_CACHE_NAME = "base-object-cache";


}
