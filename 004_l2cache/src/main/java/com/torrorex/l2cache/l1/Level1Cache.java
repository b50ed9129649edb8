/*
 * In-process first-level cache that builds a Caffeine cache and plugs it into JetCache's embedded
 * cache base. createAreaCache builds the Caffeine cache from the config and wraps it in an
 * InnerMap, which the base class calls for reads and writes. Each entry lives until its holder's
 * own expire time, capped by the access timeout when expire-after-access is on. Writes made
 * through the map call the configured put listener. Removals reach the configured removal
 * listener, and unwrap exposes the Caffeine cache itself.
 */
package com.torrorex.l2cache.l1;

import com.alicp.jetcache.CacheValueHolder;
import com.alicp.jetcache.embedded.AbstractEmbeddedCache;
import com.alicp.jetcache.embedded.InnerMap;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * 一级缓存(进程内, 基于Caffeine).
 * 写入与移除(删除,覆盖,过期,淘汰)时分别通知{@link Level1CacheConfig}中的监听器.
 *
 */
public class Level1Cache<K, V> extends AbstractEmbeddedCache<K, V> {
    /**
     * Assigned only in createAreaCache; both unwrap and the InnerMap methods read it at call time.
     */
    private Cache cache;

    public Level1Cache(Level1CacheConfig<K, V> config) {
        super(config);
    }

    @Override
    public <T> T unwrap(Class<T> clazz) {
        // Only the exact Caffeine Cache class can be unwrapped; any other class, even Object,
        // throws with the class name as message.
        if (clazz.equals(Cache.class)) {
            return (T) cache;
        }
        throw new IllegalArgumentException(clazz.getName());
    }

    @Override
    protected InnerMap createAreaCache() {
        Level1CacheConfig<K, V> l1Config = (Level1CacheConfig<K, V>) config;
        Caffeine<Object, Object> builder = Caffeine.newBuilder();
        // Caffeine evicts by size once the entry count passes the configured limit.
        builder.maximumSize(config.getLimit());
        final boolean isExpireAfterAccess = config.isExpireAfterAccess();
        final long expireAfterAccess = config.getExpireAfterAccessInMillis();
        builder.expireAfter(new Expiry<Object, CacheValueHolder>() {
            private long getRestTimeInNanos(CacheValueHolder value) {
                // Example: a holder expiring at now+5000 ms with an access timeout of 2000 ms
                // gives min(5000, 2000) = 2000 ms, or 2,000,000,000 ns; without
                // expire-after-access it stays 5000 ms.
                long ttl = value.getExpireTime() - System.currentTimeMillis();
                if (isExpireAfterAccess) {
                    ttl = Math.min(ttl, expireAfterAccess);
                }
                return TimeUnit.MILLISECONDS.toNanos(ttl);
            }

            @Override
            public long expireAfterCreate(Object key, CacheValueHolder value, long currentTime) {
                return getRestTimeInNanos(value);
            }

            @Override
            public long expireAfterUpdate(Object key, CacheValueHolder value, long currentTime, long currentDuration) {
                // An overwrite keeps the time left on the previous entry instead of recomputing it
                // from the new holder.
                return currentDuration;
            }

            @Override
            public long expireAfterRead(Object key, CacheValueHolder value, long currentTime, long currentDuration) {
                // Each read resets the timer to the computed rest time, which is how
                // expire-after-access takes effect without outliving the holder's expire time.
                return getRestTimeInNanos(value);
            }
        });
        if (l1Config.getRemovalListener() != null) {
            //同步通知, 缓存大小的统计在操作返回时即已更新
            builder.executor(Runnable::run).removalListener(l1Config.getRemovalListener());
        }
        // Falls back to a no-op consumer so the write methods below can call it without a null
        // check.
        BiConsumer putListener = l1Config.getPutListener() != null ? l1Config.getPutListener() : (k, v) -> {
        };
        // Must be built before the InnerMap below is used, since its methods read this field.
        cache = builder.build();
        return new InnerMap() {
            @Override
            public Object getValue(Object key) {
                return cache.getIfPresent(key);
            }

            @Override
            public Map getAllValues(Collection keys) {
                return cache.getAllPresent(keys);
            }

            @Override
            public void putValue(Object key, Object value) {
                cache.put(key, value);
                // The listener runs after the value is stored, and only for writes made through
                // this map.
                putListener.accept(key, value);
            }

            @Override
            public void putAllValues(Map map) {
                cache.putAll(map);
                // After the whole batch is stored, each entry goes to the put listener one at a
                // time.
                map.forEach(putListener);
            }

            @Override
            public boolean removeValue(Object key) {
                // Removing through the asMap view reports whether a mapping existed, giving false
                // for an absent key.
                return cache.asMap().remove(key) != null;
            }

            @Override
            public void removeAllValues(Collection keys) {
                // Explicit invalidation still reaches the removal listener for each key that was
                // present.
                cache.invalidateAll(keys);
            }

            @Override
            public boolean putIfAbsentValue(Object key, Object value) {
                // The put listener fires only when the key was absent; otherwise nothing is stored
                // and false is returned.
                boolean absent = cache.asMap().putIfAbsent(key, value) == null;
                if (absent) {
                    putListener.accept(key, value);
                }
                return absent;
            }
        };
    }
}
