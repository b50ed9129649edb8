/*
 * Annotating a configuration class with this imports the Redis auto-configuration and the aspect
 * configuration, which registers the cache aspect bean.
 */
package com.torrorex.l2cache.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({L2RedisAutoConfiguration.class, L2CacheAspectAutoConfiguration.class})
public @interface EnableL2Cache {
}
