/*
 * Wraps a jetcache MultiLevelCache, with a local Level1Cache in front of a lower tier, and passes
 * every value through CachedBeanCopier on the way in and out. Writes and removals with distributed
 * set call changeDistributed. That publishes a CacheRefreshNotification with a per-key fingerprint
 * and, when versioning is on, increments a Redis counter together with its local copy in
 * versionMap. A versioned get compares the two counters first and drops the local entry when they
 * differ. setCache, setConfig and init must run before use, and handleCacheEvent keeps the byte
 * estimate that the manager's size limit reads.
 */
package com.torrorex.l2cache;

import com.alicp.jetcache.CacheInvokeException;
import com.alicp.jetcache.MultiLevelCache;
import com.alicp.jetcache.support.DefaultMetricsManager;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.torrorex.l2cache.broadcast.CacheRefreshNotification;
import com.torrorex.l2cache.broadcast.Publisher;
import com.torrorex.l2cache.exception.L1CacheSizeLimitException;
import com.torrorex.l2cache.l1.Level1Cache;
import com.torrorex.l2cache.l1.Level1CacheEvent;
import com.torrorex.l2cache.l2.RedissonFactory;
import com.torrorex.l2cache.tools.CachedBeanCopier;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import jdk.nashorn.internal.ir.debug.ObjectSizeCalculator;

import org.redisson.api.RedissonClient;

public class L2Cache<V> {
    /**
     * Goes between the configured prefix and the key to name the Redis version counter; with
     * prefix "l2:" and key "u1" the counter is "l2::l2-v:u1".
     */
    private static final String VERSION_PREFIX = ":l2-v:";
    private L2CacheConfig config;
    private Level1Cache<String, V> l1Cache;
    private MultiLevelCache<String, V> cache;
    /**
     * Local copy of each key's Redis counter, keyed by the full version key; a missing entry
     * counts as -1 in versionCheck.
     */
    private ConcurrentHashMap<String, AtomicInteger> versionMap = new ConcurrentHashMap<>();
    /**
     * Fingerprints of keys this node broadcast in the last 5 seconds, bounded by the L1 limit, so
     * refreshL1 can recognise this node's own notifications.
     */
    private Cache<String, String> refreshFingerprintCache;
    private Publisher publisher;
    private DefaultMetricsManager cacheMonitorManager;
    /**
     * Estimated bytes of values held in the local tier, summed from put and removal events.
     */
    private AtomicLong totalCacheObjectSize;

    /**
     * Needs setConfig first, because the fingerprint cache size comes from the L1 limit.
     */
    public void init() {
        Caffeine caffeine = Caffeine.newBuilder();
        caffeine.maximumSize(this.config.getL1Limit());
        caffeine.expireAfterWrite(5L, TimeUnit.SECONDS);
        this.refreshFingerprintCache = caffeine.build();
        totalCacheObjectSize = new AtomicLong(0L);
    }

    public L2Cache<V> setConfig(L2CacheConfig config) {
        this.config = config;
        return this;
    }

    public L2Cache<V> setPublisher(Publisher publisher) {
        this.publisher = publisher;
        return this;
    }

    public L2Cache<V> setMonitor(DefaultMetricsManager cacheMonitorManager) {
        this.cacheMonitorManager = cacheMonitorManager;
        return this;
    }

    public L2Cache<V> setCache(com.alicp.jetcache.Cache<String, V> cache, com.alicp.jetcache.Cache<String, V> l1Cache) {
        // The casts need a MultiLevelCache and a Level1Cache; any other type fails here with
        // ClassCastException.
        this.cache = (MultiLevelCache<String, V>) cache;
        this.l1Cache = (Level1Cache<String, V>) l1Cache;
        return this;
    }

    private void broadcast(String key) {
        if (this.config.isBroadcast()) {
            // An existing fingerprint is reused while it lives, so repeated writes within 5
            // seconds send the same one.
            String fingerprint = this.refreshFingerprintCache.asMap().computeIfAbsent(key,
                    (s) -> UUID.randomUUID().toString());
            this.publisher.pub(new CacheRefreshNotification(this.config.getName(), key, fingerprint));
        }

    }


    /**
     * Returns -1 when local and Redis counters agree, otherwise the Redis value to adopt;
     * getOrDefault does not store the -1 default.
     */
    private long versionCheck(String key) {
        String versionKey = this.getRedisVersionKey(key);
        long localVersion = this.versionMap.getOrDefault(versionKey, new AtomicInteger(-1)).longValue();
        long remoteVersion = this.getClient().getAtomicLong(versionKey).get();
        if (localVersion == remoteVersion) {
            return -1L;
        } else {
            return remoteVersion;
        }
    }

    /**
     * Seeds the local copy from Redis if absent, then increments both, so when no other writer
     * intervenes they match afterwards; e.g. remote 4 and no local entry gives local 5 and remote
     * 5.
     */
    private void versionUpdate(String key) {
        String versionKey = this.getRedisVersionKey(key);
        if (this.config.isVersion()) {
            long currentRemoteVersion = this.getClient().getAtomicLong(versionKey).get();
            this.versionMap.compute(versionKey, (k, v) -> {
                if (v == null) {
                    v = new AtomicInteger((int) currentRemoteVersion);
                }

                v.incrementAndGet();
                return v;
            });
            this.getClient().getAtomicLong(versionKey).incrementAndGet();
        }
    }

    /**
     * Adopts the remote value so later checks match until another write moves the Redis counter.
     */
    private void versionRefresh(String key, long currentRemoteVersion) {
        String versionKey = this.getRedisVersionKey(key);
        if (this.config.isVersion()) {
            this.versionMap.compute(versionKey, (k, v) -> {
                if (v == null) {
                    v = new AtomicInteger((int) currentRemoteVersion);
                } else {
                    v.set((int) currentRemoteVersion);
                }

                return v;
            });
        }
    }

    public void refreshL1(String key) {
        this.refreshL1(key, null);
    }

    /**
     * A matching fingerprint marks this node's own notification, so its entry is kept; a missing
     * or different fingerprint removes the local entry.
     */
    public void refreshL1(String key, String fingerprint) {
        if (fingerprint == null) { //无指纹时直接删除
            this.l1Cache.remove(key);
        } else { //按照指纹删除
            String localCacheFingerprint = this.refreshFingerprintCache.asMap().get(key);
            if (localCacheFingerprint == null || !localCacheFingerprint.equals(fingerprint)) {
                this.l1Cache.remove(key);
            }
        }

    }

    /**
     * With distributed false neither the broadcast nor the version increment runs, so other nodes
     * keep their copies.
     */
    private void changeDistributed(String key, boolean distributed) {
        if (distributed) {
            this.broadcast(key);
            this.versionUpdate(key);
        }

    }

    /**
     * Runs before the read, so a stale local entry is removed before this.cache.get runs.
     */
    private void getVersionCheckDistributed(String key, boolean distributed) {
        if (distributed && this.config.isVersion()) {
            long checkResult = this.versionCheck(key);
            if (checkResult != -1L) {
                this.refreshL1(key);
                this.versionRefresh(key, checkResult);
            }
        }

    }

    public void put(String key, V value) {
        this.put(key, value, true);
    }

    public void put(String key, V ovalue, boolean distributed) {
        // Throws before anything is stored, so neither the cache nor other nodes change.
        if (L2CacheManager.getInstance().sizeLimit()) {
            throw new L1CacheSizeLimitException("l1cache size is out of memory limit");
        }
        V value = CachedBeanCopier.getInstance().copy(ovalue);
        this.cache.put(key, value);
        this.changeDistributed(key, distributed);
    }

    public void put(String key, V value, long expireAfterWrite, TimeUnit timeUnit) {
        this.put(key, value, expireAfterWrite, timeUnit, true);
    }

    private void put(String key, V ovalue, long expireAfterWrite, TimeUnit timeUnit, boolean distributed) {
        if (L2CacheManager.getInstance().sizeLimit()) {
            throw new L1CacheSizeLimitException("l1cache size is out of memory limit");
        }
        V value = CachedBeanCopier.getInstance().copy(ovalue);
        this.cache.put(key, value, expireAfterWrite, timeUnit);
        this.changeDistributed(key, distributed);
    }

    public V computeIfAbsent(String key, Function<String, V> loader) {
        // Defaults: null loader results are not cached, expiry 0 with a null unit, distributed
        // true.
        return this.computeIfAbsent(key, loader, false, 0L, null, true);
    }

    public V computeIfAbsent(String key, Function<String, V> loader, boolean cacheNullWhenLoaderReturnNull) {
        return this.computeIfAbsent(key, loader, cacheNullWhenLoaderReturnNull, 0L, null, true);
    }

    public V computeIfAbsent(String key, Function<String, V> loader, boolean cacheNullWhenLoaderReturnNull,
                             long expireAfterWrite, TimeUnit timeUnit) {
        return this.computeIfAbsent(key, loader, cacheNullWhenLoaderReturnNull, expireAfterWrite, timeUnit, true);
    }

    public V computeIfAbsent(String key, Function<String, V> loader, boolean cacheNullWhenLoaderReturnNull,
                             long expireAfterWrite, TimeUnit timeUnit, boolean distributed) {
        V value;
        try {
            // The lambda runs only on a miss, so the size check, copy and broadcast happen only
            // when a value is loaded; a hit notifies nobody.
            value = this.cache.computeIfAbsent(key, (k) -> {
                if (L2CacheManager.getInstance().sizeLimit()) {
                    throw new L1CacheSizeLimitException("l1cache size is out of memory limit");
                }
                V obj = loader.apply(k);
                V cacheValue = CachedBeanCopier.getInstance().copy(obj);
                this.changeDistributed(key, distributed);
                return cacheValue;
            }, cacheNullWhenLoaderReturnNull, expireAfterWrite, timeUnit);
        } catch (CacheInvokeException e) { //jetcache 包装了 loader 抛出的异常, 原样抛出
            // A checked cause stays wrapped in the CacheInvokeException.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : e;
        }
        // The result passes through the copier again, as in get.
        return CachedBeanCopier.getInstance().copy(value);
    }

    public V get(String key) {
        return this.get(key, true);
    }

    public V get(String key, boolean distributed) {
        this.getVersionCheckDistributed(key, distributed);
        V value = this.cache.get(key);
        return CachedBeanCopier.getInstance().copy(value);
    }

    public boolean remove(String key) {
        return this.remove(key, true);
    }

    public boolean remove(String key, boolean distributed) {
        // The broadcast and version increment still run when remove returns false.
        boolean success = this.cache.remove(key);
        this.changeDistributed(key, distributed);
        return success;
    }

    public void removeAll(Set<? extends String> keys) {
        this.cache.removeAll(keys);
        // Every key is treated as distributed here.
        keys.forEach(key -> this.changeDistributed(key, true));
    }

    public void startMonitor() {
        this.cacheMonitorManager.start();
    }

    public void stopMonitor() {
        this.cacheMonitorManager.stop();
    }


    private RedissonClient getClient() {
        return RedissonFactory.getInstance().getClient();
    }

    public L2CacheConfig getConfig() {
        return this.config;
    }

    public long getTotalCacheObjectSize() {
        return totalCacheObjectSize.get();
    }

    /**
     * Adds the value's estimated size for a put and subtracts it for a removal, measuring the
     * object as it is at each event.
     */
    public void handleCacheEvent(Level1CacheEvent event) {
        long valueSize = ObjectSizeCalculator.getObjectSize(event.getValue());
        if (event.isPut()) {
            totalCacheObjectSize.addAndGet(valueSize);
        } else {
            totalCacheObjectSize.addAndGet(valueSize * -1);
        }
    }

    /**
     * Also used by versionCheck, versionUpdate and versionRefresh, so all three read the same
     * Redis counter.
     */
    public String getRedisVersionKey(String key) {
        return config.getL2Prefix() + VERSION_PREFIX + key;
    }

}
