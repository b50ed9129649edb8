package com.torrorex.l2cache.annotation;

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
    String cacheNames() default "base-object-cache";

    boolean allowCacheKeyNull() default false;
    String cacheKeyNullDefaultValue() default "null";

    String key() default "";
}
