/*
 * Keeps one lazily created instance that turns an L2CacheConfig into a JetCache external cache
 * builder for the level-2 cache. By default the builder is Redis-backed, uses the pool from
 * JedisPoolFactory and Fastjson key conversion, and prefixes keys with the config's L2 prefix plus
 * a colon. The factory function can be replaced, and later builder requests then use the
 * replacement.
 */
package com.torrorex.l2cache.l2;

import com.alicp.jetcache.external.ExternalCacheBuilder;
import com.alicp.jetcache.redis.RedisCacheBuilder;
import com.alicp.jetcache.support.FastjsonKeyConvertor;
import com.torrorex.l2cache.L2CacheConfig;

import java.util.Objects;
import java.util.function.Function;

/**
 * Description:二级缓存构造器支持类
 *
 */
public class Level2CacheBuilderSupport {

    /**
     * Volatile, so double-checked locking publishes a fully constructed instance to other threads.
     */
    private static volatile Level2CacheBuilderSupport instance;

    /**
     * 生成二级缓存构造器的方法
     */
    private Function<L2CacheConfig, ExternalCacheBuilder> functionCreateCacheBuilder = cacheConfig ->
            RedisCacheBuilder
                    .createRedisCacheBuilder()
                    .jedisPool(JedisPoolFactory.getInstance().getPool())
                    .keyConvertor(FastjsonKeyConvertor.INSTANCE)
                    .keyPrefix(cacheConfig.getL2Prefix() + ":");

    public static Level2CacheBuilderSupport getInstance() {
        if (Objects.isNull(instance)) {
            synchronized (Level2CacheBuilderSupport.class) {
                // Second check inside the lock stops two threads that both passed the first check
                // from creating two instances.
                if (Objects.isNull(instance)) {
                    instance = new Level2CacheBuilderSupport();
                }
            }
        }
        return instance;
    }

    private Level2CacheBuilderSupport() {
    }

    /**
     * 构造二级缓存构造器
     *
     * @param cacheConfig 缓存配置
     * @return 二级缓存构造器
     */
    public ExternalCacheBuilder createLevel2CacheBuilder(L2CacheConfig cacheConfig) {
        // Applies whichever function is set at call time, so a replacement takes effect on the
        // next call.
        return functionCreateCacheBuilder.apply(cacheConfig);
    }

    /**
     * 覆盖内部生成二级缓存构造器的方法
     *
     * @param functionCreateCacheBuilder 生成二级缓存构造器的方法
     */
    public void setFunctionCreateCacheBuilder(Function<L2CacheConfig, ExternalCacheBuilder> functionCreateCacheBuilder) {
        this.functionCreateCacheBuilder = functionCreateCacheBuilder;
    }
}
