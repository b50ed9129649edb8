/*
 * Keeps a process-wide registry of L2Cache instances by name and routes two kinds of traffic to
 * them: refresh notifications from the broadcast topic, which drop local entries, and local put
 * and removal events, which update each cache's size estimate. It also holds the global size limit
 * that L2Cache checks before each write. broadcastInit should run before caches are registered,
 * because put hands each cache the current publisher.
 */
package com.torrorex.l2cache;

import com.torrorex.l2cache.broadcast.CacheRefreshNotification;
import com.torrorex.l2cache.broadcast.Publisher;
import com.torrorex.l2cache.broadcast.Subscriber;
import com.torrorex.l2cache.l1.Level1CacheEvent;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CacheManager
 * 控制一级缓存的刷新，二级缓存在redis中
 * A>一级缓存缓存在当前，将自己的最新数据加载到缓存后进行 pub 操作告知所有实例对自己的节点进行刷新
 */
public class L2CacheManager implements Closeable {
    /**
     * 1024 * 1024 * 4 = 4,194,304 bytes per unit.
     */
    private static final long CACHE_SIZE_UNIT = 1024 * 1024 * 4;
    private static final long CACHE_TOTAL_SIZE_LIMIT_M = 20L;
    private static L2CacheManager instance;
    /**
     * Keyed by cache name; values come from L2CacheBuilder.buildCache.
     */
    Map<String, L2Cache> caches;
    private Subscriber subscriber;
    private Publisher publisher;
    //一级缓存总大小上限
    private long cacheTotalSizeLimit;
    private boolean cacheSizeUnLimit = false;

    public static L2CacheManager getInstance() {
        if (instance == null) {
            synchronized (L2CacheManager.class) {
                if (instance == null) {
                    instance = new L2CacheManager();
                }
            }
        }
        return instance;
    }

    private L2CacheManager() {
        caches = new ConcurrentHashMap<>();
        // Default limit is 20 units, 20 * 4,194,304 = 83,886,080.
        cacheTotalSizeLimit = CACHE_TOTAL_SIZE_LIMIT_M * CACHE_SIZE_UNIT;
    }

    /**
     * A null prefix gives the topic "original-l2-broadcast"; incoming notifications go to
     * refreshL1Cache.
     */
    public void broadcastInit(String topicNamePrefix) {
        if (topicNamePrefix == null) {
            topicNamePrefix = "original";
        }
        String topicName = topicNamePrefix + "-l2-broadcast";
        subscriber = new Subscriber();
        publisher = new Publisher();
        subscriber.init(topicName, this::refreshL1Cache);
        publisher.init(topicName);
    }

    /**
     * Names not registered here are ignored; the result is always true.
     */
    public boolean refreshL1Cache(CacheRefreshNotification notification) {
        L2Cache l2Cache = caches.get(notification.getCache());
        if (l2Cache != null) {
            l2Cache.refreshL1(notification.getKey(), notification.getFingerprint());
        }
        return true;
    }

    public boolean handleL1CacheEvent(Level1CacheEvent event) {
        L2Cache l2Cache = caches.get(event.getCacheName());
        if (l2Cache != null) {
            l2Cache.handleCacheEvent(event);
        }
        return true;
    }

    public boolean exist(String name) {
        return caches.get(name) != null;
    }

    public L2Cache get(String name) {
        return caches.get(name);
    }

    public void put(String name, L2Cache l2Cache) {
        this.caches.putIfAbsent(name, l2Cache.setPublisher(publisher));
    }

    public boolean countLimit() {
        return false;
    }

    /**
     * The size is in 4 MiB units, e.g. 5 gives 20,971,520; -1 switches the limit off, and nothing
     * here switches it back on.
     */
    public void setCacheSize(long cacheSize) {
        if (cacheSize == -1) {
            cacheSizeUnLimit = true;
        }
        this.cacheTotalSizeLimit = cacheSize * CACHE_SIZE_UNIT;
    }

    /**
     * Returns false at once when the limit is off; otherwise compares the scaled total against
     * cacheTotalSizeLimit.
     */
    public boolean sizeLimit() {
        if (cacheSizeUnLimit) {
            return false;
        }
        if (getCacheTotalSize(null) * CACHE_SIZE_UNIT >= this.cacheTotalSizeLimit) {
            return true;
        }
        return false;
    }

    @Override
    public void close() throws IOException {
    }

    public Set<String> getCacheNames() {
        return caches.keySet();
    }

    /**
     * Returns 4 MiB units as a fraction, e.g. 2,097,152 bytes gives 0.5; a name picks one cache (0
     * if unknown), and null sums all of them.
     */
    public double getCacheTotalSize(String cacheName) {
        double totalCacheSize = 0;
        if (cacheName != null) {
            L2Cache l2Cache = caches.get(cacheName);
            if (l2Cache != null) {
                totalCacheSize = l2Cache.getTotalCacheObjectSize();
            }
            return totalCacheSize / CACHE_SIZE_UNIT;
        }

        for (L2Cache l2Cache : caches.values()) {
            totalCacheSize += l2Cache.getTotalCacheObjectSize();
        }
        return totalCacheSize / CACHE_SIZE_UNIT;
    }
}
