/*
 * Marks a method whose cache entry is removed before the method runs. The aspect builds the entry
 * key from cacheNames and the SpEL key, and can substitute cacheKeyNullDefaultValue for null
 * arguments when allowCacheKeyNull is set.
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

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface L2CacheEvict {
    String cacheNames() default BaseCacheString.BASE_OBJECT_CACHE_NAME;

    boolean allowCacheKeyNull() default CacheDefaultConfig.ALLOW_CACHE_KEY_NULL;
    String cacheKeyNullDefaultValue() default CacheDefaultConfig.CACHE_KEY_NULL_DEFAULT_VALUE;

    /**
     * A blank key makes the aspect use the signature text plus the argument list as the key, with
     * no cache-name prefix.
     */
    String key() default "";
}
