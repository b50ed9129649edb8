/*
 * Adds two optional listeners to JetCache's embedded cache config: a Caffeine removal listener and
 * a put callback that takes the key and value. Both start as null. Level1CacheBuilder fills them
 * in and passes this config to Level1Cache.
 */
package com.torrorex.l2cache.l1;

import com.alicp.jetcache.embedded.EmbeddedCacheConfig;
import com.github.benmanes.caffeine.cache.RemovalListener;

import java.util.function.BiConsumer;

/**
 * {@link Level1Cache}的配置类.
 *
 */
public class Level1CacheConfig<K, V> extends EmbeddedCacheConfig<K, V> {
    private RemovalListener<? super K, ? super V> removalListener;
    private BiConsumer<? super K, ? super V> putListener;


    public RemovalListener<? super K, ? super V> getRemovalListener() {
        return removalListener;
    }

    public void setRemovalListener(RemovalListener<? super K, ? super V> removalListener) {
        this.removalListener = removalListener;
    }

    public BiConsumer<? super K, ? super V> getPutListener() {
        return putListener;
    }

    public void setPutListener(BiConsumer<? super K, ? super V> putListener) {
        this.putListener = putListener;
    }
}
