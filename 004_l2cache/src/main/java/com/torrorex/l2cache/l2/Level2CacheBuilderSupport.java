/*
 * Singleton that makes JetCache Redis cache builders from an L2CacheConfig by applying a
 * replaceable factory function. The default function wires in the pool from JedisPoolFactory and a
 * Fastjson key convertor, and prefixes keys with the config's L2 prefix.
 * setFunctionCreateCacheBuilder swaps in another function for every builder created after the
 * call.
 */
package com.torrorex.l2cache.l2;

import com.alicp.jetcache.external.ExternalCacheBuilder;
import com.alicp.jetcache.redis.RedisCacheBuilder;
import com.alicp.jetcache.support.FastjsonKeyConvertor;
import com.torrorex.l2cache.L2CacheConfig;

import java.util.function.Function;

import redis.clients.jedis.JedisPool;

/**
 * 二级缓存的构造器的工厂
 *
 */
public class Level2CacheBuilderSupport {
    private static Level2CacheBuilderSupport instance;
    /**
     * 创建缓存builder的方法
     */
    private Function<L2CacheConfig, ExternalCacheBuilder> functionCreateCacheBuilder = (cacheConfig) -> {
        RedisCacheBuilder cachebuilder = RedisCacheBuilder.createRedisCacheBuilder();
        JedisPool jedisPool = JedisPoolFactory.getInstance().getPool();
        //Pool设置
        //Convertor设置
        cachebuilder
                .jedisPool(jedisPool)
                .keyConvertor(FastjsonKeyConvertor.INSTANCE);
        // A prefix of "user" gives keys that begin with "user:", so caches with different prefixes
        // keep separate keys in Redis.
        cachebuilder.keyPrefix(cacheConfig.getL2Prefix()+":");
        return cachebuilder;
    };

    public static Level2CacheBuilderSupport getInstance(){
        if (instance==null){
            synchronized (Level2CacheBuilderSupport.class) {
                if (instance==null) {
                    instance = new Level2CacheBuilderSupport();
                }
            }
        }
        return instance;
    }

    private Level2CacheBuilderSupport(){

    }

    /**
     * 创建二级对象缓存的builder
     *
     * @return builder
     */
    public ExternalCacheBuilder createLevel2CacheBuilder(L2CacheConfig cacheConfig) {
        // Each call creates a new builder; nothing is kept here between calls.
        return functionCreateCacheBuilder.apply(cacheConfig);
    }

    public void setFunctionCreateCacheBuilder(Function<L2CacheConfig, ExternalCacheBuilder> functionCreateCacheBuilder) {
        this.functionCreateCacheBuilder = functionCreateCacheBuilder;
    }
}
