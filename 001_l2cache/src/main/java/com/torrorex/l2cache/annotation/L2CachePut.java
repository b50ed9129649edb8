/*
 * Marks a method whose result the aspect writes into the named cache after every call. It also
 * carries the settings used to build that cache if the name is not yet registered: L1 limit,
 * broadcast, version and default expiry.
 */
package com.torrorex.l2cache.annotation;

import com.torrorex.l2cache.constant.BaseCacheString;
import com.torrorex.l2cache.constant.CacheDefaultConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface L2CachePut {
    String cacheNames() default BaseCacheString.BASE_OBJECT_CACHE_NAME;
    String key() default "";

    /**
     * When false, a null result is not written at all.
     */
    boolean cacheNull() default CacheDefaultConfig.BASE_OBJECT_CACHE_NULL;
    boolean allowCacheKeyNull() default CacheDefaultConfig.ALLOW_CACHE_KEY_NULL;
    String cacheKeyNullDefaultValue() default CacheDefaultConfig.CACHE_KEY_NULL_DEFAULT_VALUE;
    /**
     * An expire of 0 makes the aspect pass a null time unit with the write.
     */
    long expire() default 0;
    TimeUnit expireUnit() default TimeUnit.SECONDS;
    /**
     * Applies only when this annotation causes the cache to be built; an existing cache with the
     * same name keeps its own limit.
     */
    int l1Limit() default CacheDefaultConfig.BASE_OBJECT_CACHE_L1_LIMIT;
    boolean broadcast() default CacheDefaultConfig.BASE_OBJECT_CACHE_BROADCAST;
    boolean version() default CacheDefaultConfig.BASE_OBJECT_CACHE_VERSION;
}
