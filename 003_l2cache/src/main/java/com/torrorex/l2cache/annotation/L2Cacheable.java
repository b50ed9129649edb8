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

/**
 * A read-through cache whose values are stored as JSON strings and parsed back to the return type.
 * The other attributes matter only if this call creates the cache. An expire of 0 means no
 * per-entry expiry.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface L2Cacheable {

    /**
     * @return   cache names
     */
    String cacheNames() default BaseCacheString.BASE_OBJECT_CACHE_NAME;

    /**
     * @return Spring el expression to create dynamic key
     */
    String key() default "";

    /**
     * @return enable for cache null
     */
    boolean cacheNull() default CacheDefaultConfig.BASE_OBJECT_CACHE_NULL;

    /**
     * @return write timeout
     */
    long expire() default 0;

    /**
     * @return write timeout unit
     */
    TimeUnit expireUnit() default TimeUnit.SECONDS;

    /**
     * @return the  limit size of L1 Cache, default is 100
     */
    int l1Limit() default CacheDefaultConfig.BASE_OBJECT_CACHE_L1_LIMIT;

    /**
     * @return the  Multiple Segment broadcast
     */
    boolean broadcast() default CacheDefaultConfig.BASE_OBJECT_CACHE_BROADCAST;

    /**
     * @return the  Data Version
     */
    boolean version() default false;
}
