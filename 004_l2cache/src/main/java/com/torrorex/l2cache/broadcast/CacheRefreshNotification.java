/*
 * Serializable message naming one cache entry to refresh, carrying the cache name, the key and the
 * publisher's fingerprint. Once built it is read-only, with getters only.
 */
package com.torrorex.l2cache.broadcast;

import java.io.Serializable;

/**
 * 缓存刷新消息.
 *
 */
public class CacheRefreshNotification implements Serializable {
    /**
     * A fixed id keeps serialized messages readable across builds while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    //缓存名称
    private String cache;
    //缓存key
    private String key;
    //发布者的指纹
    private String fingerprint;

    public CacheRefreshNotification(String cache, String key, String fingerprint) {
        this.cache = cache;
        this.key = key;
        this.fingerprint = fingerprint;
    }

    public String getCache() {
        return cache;
    }

    public String getKey() {
        return key;
    }

    public String getFingerprint() {
        return fingerprint;
    }
}
