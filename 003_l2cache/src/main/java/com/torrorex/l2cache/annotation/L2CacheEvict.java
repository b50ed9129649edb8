/*
 * Marks a method whose cache entry, chosen by cacheNames and a key expression, is removed by
 * L2CacheAspect before the method runs.
 */
package com.torrorex.l2cache.annotation;

import com.torrorex.l2cache.constant.BaseCacheString;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets the aspect bind this annotation and read its values.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface L2CacheEvict {

    /**
     * @return cache complex names
     */
    String cacheNames() default BaseCacheString.BASE_OBJECT_CACHE_NAME;

    /**
     * @return Spring el expression to create dynamic key
     */
    String key() default "";

}
