/*
 * Builds named L2Cache instances. On the first build of a name it joins a local Level1Cache and a
 * second-tier cache into a jetcache MultiLevelCache, attaches monitors, and registers the result
 * with the L2CacheManager singleton. The setters fill a lazily created L2CacheConfig that
 * buildCache copies per cache, so one builder can make several caches. The local tier's put and
 * removal listeners send Level1CacheEvents to the manager, which routes them by name to each
 * cache's size estimate.
 */
package com.torrorex.l2cache;

import com.alicp.jetcache.Cache;
import com.alicp.jetcache.CacheValueHolder;
import com.alicp.jetcache.MultiLevelCacheBuilder;
import com.alicp.jetcache.support.DefaultCacheMonitor;
import com.alicp.jetcache.support.DefaultMetricsManager;
import com.alicp.jetcache.support.FastjsonKeyConvertor;
import com.torrorex.l2cache.l1.Level1CacheBuilder;
import com.torrorex.l2cache.l1.Level1CacheEvent;
import com.torrorex.l2cache.l2.Level2CacheBuilderSupport;
import com.torrorex.l2cache.monitor.L2StatInfoLogger;
import com.torrorex.l2cache.tools.CachedBeanCopier;

import java.util.concurrent.TimeUnit;

public class L2CacheBuilder {

    protected L2CacheConfig config;

    public static L2CacheBuilder builder() {
        return new L2CacheBuilderImpl();
    }

    public static class L2CacheBuilderImpl extends L2CacheBuilder {

    }

    /**
     * A name already registered returns the existing cache, and the builder's current settings are
     * ignored for it.
     */
    public final <V> L2Cache<V> buildCache(String name) {
        if (L2CacheManager.getInstance().exist(name)) {
            return L2CacheManager.getInstance().get(name);
        }

        DefaultCacheMonitor l1CacheMonitor = new DefaultCacheMonitor(name + "_L1");
        DefaultCacheMonitor l2CacheMonitor = new DefaultCacheMonitor(name + "_L2");
        // Both monitors report every 30 seconds once started; when monitoring is off here,
        // startMonitor can start them later.
        DefaultMetricsManager statLogger = new DefaultMetricsManager(30, TimeUnit.SECONDS, new L2StatInfoLogger(true, name));
        statLogger.add(l1CacheMonitor, l2CacheMonitor);

        if (this.getConfig().isMonitor()) {
            statLogger.start();
        }

        Cache<String, V> l1Cache = Level1CacheBuilder.createLevel1CacheBuilder()
                .limit(getConfig().getL1Limit())
                .expireAfterAccess(getConfig().getDefaultExpireAfterAccess(),
                        getConfig().getDefaultExpireAfterAccessTimeUnit())
                .expireAfterWrite(getConfig().getDefaultExpireAfterWrite(),
                        getConfig().getDefaultExpireAfterWriteTimeUnit())
                .keyConvertor(FastjsonKeyConvertor.INSTANCE)
                .removalListener((key, value, cause) -> {
                    // The value arrives as a CacheValueHolder and is unwrapped, so the size
                    // estimate measures the stored object, matching the put listener.
                    Level1CacheEvent event = new Level1CacheEvent();
                    event.setPut(false);
                    event.setCacheName(name);
                    event.setKey(key.toString());
                    event.setValue(((CacheValueHolder) value).getValue());
                    event.setRemovalCause(cause);
                    L2CacheManager.getInstance().handleL1CacheEvent(event);
                })
                .putListener((key, value) -> {
                    Level1CacheEvent event = new Level1CacheEvent();
                    event.setPut(true);
                    event.setCacheName(name);
                    // A null key is passed on as null.
                    event.setKey(key != null ? key.toString() : null);
                    event.setValue(((CacheValueHolder) value).getValue());
                    L2CacheManager.getInstance().handleL1CacheEvent(event);
                })
                .addMonitor(l1CacheMonitor)
                .buildCache();
        Cache l2Cache = Level2CacheBuilderSupport.getInstance()
                .createLevel2CacheBuilder(getConfig())
                .addMonitor(l2CacheMonitor)
                .buildCache();
        Cache<String, V> multiLevelCache = MultiLevelCacheBuilder.createMultiLevelCacheBuilder()
                .addCache(l1Cache, l2Cache).buildCache();

        L2Cache<V> cache = new L2Cache<>();
        L2CacheConfig config = CachedBeanCopier.getInstance().copy(getConfig()); //每个缓存一份配置, builder可复用
        config.setName(name);
        cache.setCache(multiLevelCache, l1Cache)
                .setConfig(config)
                .setMonitor(statLogger);
        // init runs after setConfig because it reads the L1 limit; registration then gives the
        // cache the manager's publisher.
        cache.init();
        // Registration uses putIfAbsent, so if the name was taken meanwhile the registry keeps the
        // earlier cache while this call returns its own.
        L2CacheManager.getInstance().put(name, cache);
        return cache;
    }


    public L2CacheBuilder expireAfterWrite(long defaultExpire, TimeUnit timeUnit) {
        getConfig().setDefaultExpireAfterWrite(defaultExpire);
        getConfig().setDefaultExpireAfterWriteTimeUnit(timeUnit);
        return self();
    }

    public L2CacheBuilder expireAfterAccess(long defaultExpire, TimeUnit timeUnit) {
        getConfig().setDefaultExpireAfterAccess(defaultExpire);
        getConfig().setDefaultExpireAfterAccessTimeUnit(timeUnit);
        return self();
    }

    public L2CacheBuilder l1Limit(int limit) {
        getConfig().setL1Limit(limit);
        return self();
    }

    public L2CacheBuilder l2Prefix(String prefix) {
        getConfig().setL2Prefix(prefix);
        return self();
    }

    public L2CacheBuilder broadcast(boolean broadcast) {
        getConfig().setBroadcast(broadcast);
        return self();
    }

    public L2CacheBuilder monitor(boolean monitor) {
        getConfig().setMonitor(monitor);
        return self();
    }

    public L2CacheBuilder version(boolean version) {
        getConfig().setVersion(version);
        return self();
    }

    /**
     * Replaces the config object: setters called before this are dropped, and later ones write
     * into the given object.
     */
    public L2CacheBuilder config(L2CacheConfig config) {
        this.config = config;
        return self();
    }

    /**
     * Created on first use, so a builder without config() starts from the defaults.
     */
    private L2CacheConfig getConfig() {
        if (this.config == null) {
            this.config = new L2CacheConfig();
        }
        return this.config;
    }

    protected L2CacheBuilder self() {
        return this;
    }
}
