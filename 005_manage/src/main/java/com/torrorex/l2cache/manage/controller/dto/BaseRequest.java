/*
 * Request body that names one cache entry to manage, bound from the JSON properties cache-name and
 * key through plain getters and setters.
 */
package com.torrorex.l2cache.manage.controller.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 按缓存名称与key操作缓存的请求
 *
 * @see com.torrorex.l2cache.manage.controller.ManageController
 */
public class BaseRequest {

    /**
     * 缓存名称
     */
    @JsonProperty("cache-name")
    private String cacheName;

    /**
     * 缓存key(不含缓存名称)
     */
    @JsonProperty("key")
    private String key;

    public String getCacheName() {
        return cacheName;
    }

    /**
     * Jackson uses the annotated names, so a body such as {"cache-name":"users","key":"1"} fills
     * both fields.
     */
    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
