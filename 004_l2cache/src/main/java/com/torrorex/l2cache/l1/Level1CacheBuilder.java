/*
 * Extends the JetCache embedded builder so that its config is a Level1CacheConfig. It adds fluent
 * setters for a Caffeine removal listener and a put listener, and makes build create a Level1Cache
 * from that config. The self-typed parameter T lets each setter return the concrete builder.
 */
package com.torrorex.l2cache.l1;

import com.alicp.jetcache.embedded.EmbeddedCacheBuilder;
import com.github.benmanes.caffeine.cache.RemovalListener;

import java.util.function.BiConsumer;

/**
 * 一级缓存构建器.
 *
 */
public class Level1CacheBuilder<T extends EmbeddedCacheBuilder<T>> extends EmbeddedCacheBuilder<T> {
    public static class Level1CacheBuilderImpl extends Level1CacheBuilder<Level1CacheBuilderImpl> {
    }

    public static Level1CacheBuilderImpl createLevel1CacheBuilder() {
        return new Level1CacheBuilderImpl();
    }


    @Override
    public Level1CacheConfig getConfig() {
        // Created on first use, so both listener setters and the build function work on one shared
        // config object.
        if (config == null) {
            config = new Level1CacheConfig();
        }
        return (Level1CacheConfig) config;
    }

    public T removalListener(RemovalListener removalListener) {
        getConfig().setRemovalListener(removalListener);
        return self();
    }


    public T putListener(BiConsumer putListener) {
        getConfig().setPutListener(putListener);
        return self();
    }


    protected Level1CacheBuilder() {
        buildFunc(c -> new Level1Cache((Level1CacheConfig) c));
    }

}
