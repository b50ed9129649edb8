/*
 * Holds per-cache settings with defaults: a local limit of 100 entries, prefix "l2:", a write
 * expiry of 7,200,000 milliseconds (two hours), an access expiry of 0, and broadcast, versioning
 * and monitoring off. The builder fills one instance and copies it for each cache, then sets the
 * name on the copy.
 */
package com.torrorex.l2cache;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class L2CacheConfig<K, V> implements Serializable {

    //缓存名称
    private String name;
    //一级缓存容量限制
    private int l1Limit = 100;
    //l2 缓存前缀
    private String l2Prefix = "l2:";
    //写入后过期时间(默认2小时)
    private long defaultExpireAfterWrite = 2 * 60 * 60 * 1000;
    /**
     * Value and unit travel together to the local tier, so changing only one of them changes the
     * duration.
     */
    private TimeUnit defaultExpireAfterWriteTimeUnit = TimeUnit.MILLISECONDS;
    //访问后过期时间
    private long defaultExpireAfterAccess = 0;
    private TimeUnit defaultExpireAfterAccessTimeUnit = TimeUnit.MILLISECONDS;
    //是否广播 (分布式环境下需要开启广播)
    private boolean broadcast = false;
    //是否进行redis版本控制
    private boolean version = false;
    //是否进行状态检测
    private boolean monitor = false;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getL1Limit() {
        return l1Limit;
    }

    /**
     * Bounds both the local tier's entry count and the fingerprint cache built in L2Cache.init.
     */
    public void setL1Limit(int l1Limit) {
        this.l1Limit = l1Limit;
    }

    public String getL2Prefix() {
        return l2Prefix;
    }

    /**
     * Also starts each Redis version key, as prefix + ":l2-v:" + key.
     */
    public void setL2Prefix(String l2Prefix) {
        this.l2Prefix = l2Prefix;
    }

    public long getDefaultExpireAfterWrite() {
        return defaultExpireAfterWrite;
    }

    public void setDefaultExpireAfterWrite(long defaultExpireAfterWrite) {
        this.defaultExpireAfterWrite = defaultExpireAfterWrite;
    }

    public TimeUnit getDefaultExpireAfterWriteTimeUnit() {
        return defaultExpireAfterWriteTimeUnit;
    }

    public void setDefaultExpireAfterWriteTimeUnit(TimeUnit defaultExpireAfterWriteTimeUnit) {
        this.defaultExpireAfterWriteTimeUnit = defaultExpireAfterWriteTimeUnit;
    }

    public long getDefaultExpireAfterAccess() {
        return defaultExpireAfterAccess;
    }

    public void setDefaultExpireAfterAccess(long defaultExpireAfterAccess) {
        this.defaultExpireAfterAccess = defaultExpireAfterAccess;
    }

    public TimeUnit getDefaultExpireAfterAccessTimeUnit() {
        return defaultExpireAfterAccessTimeUnit;
    }

    public void setDefaultExpireAfterAccessTimeUnit(TimeUnit defaultExpireAfterAccessTimeUnit) {
        this.defaultExpireAfterAccessTimeUnit = defaultExpireAfterAccessTimeUnit;
    }

    public boolean isBroadcast() {
        return broadcast;
    }

    /**
     * When on, writes call the publisher, which the manager sets only after broadcastInit; a cache
     * registered before that has a null publisher.
     */
    public void setBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    public boolean isVersion() {
        return version;
    }

    /**
     * When on, every get reads the Redis counter and every distributed write increments it.
     */
    public void setVersion(boolean version) {
        this.version = version;
    }


    public boolean isMonitor() {
        return monitor;
    }

    public void setMonitor(boolean monitor) {
        this.monitor = monitor;
    }
}
