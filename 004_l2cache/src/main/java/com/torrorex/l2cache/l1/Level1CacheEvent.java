/*
 * Mutable carrier for one first-level cache change. It records whether the change was a write or a
 * removal, the cache name, the key and the value. For removals it also holds the Caffeine cause,
 * such as explicit, replaced, expired or size.
 */
package com.torrorex.l2cache.l1;

import com.github.benmanes.caffeine.cache.RemovalCause;

/**
 * 一级缓存的写入与移除事件.
 *
 */
public class Level1CacheEvent {
    //true 为写入, false 为移除
    private boolean put;
    private String cacheName;
    private String key;
    private Object value;
    /**
     * Stays null unless set, as for write events.
     */
    private RemovalCause removalCause;

    public boolean isPut() {
        return put;
    }

    public void setPut(boolean put) {
        this.put = put;
    }

    public String getCacheName() {
        return cacheName;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public RemovalCause getRemovalCause() {
        return removalCause;
    }

    public void setRemovalCause(RemovalCause removalCause) {
        this.removalCause = removalCause;
    }
}
