/*
 * Request body for the monitor on/off endpoint. Jackson maps the JSON fields "cache-name" and
 * "monitor" onto these fields, and the controller defaults a missing name before switching
 * monitoring on or off.
 */
package com.torrorex.l2cache.manage.controller.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 监控属性设置请求
 *
 * @see com.torrorex.l2cache.manage.controller.ManageController
 */
public class MonitorRequest {

    /**
     * 缓存名称
     */
    @JsonProperty("cache-name")
    private String cacheName;

    /**
     * 是否监控
     */
    @JsonProperty("monitor")
    private boolean monitor;

    /**
     * Null when the JSON omits "cache-name", which the controller treats as the default cache.
     */
    public String getCacheName() {
        return cacheName;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public boolean isMonitor() {
        return monitor;
    }

    public void setMonitor(boolean monitor) {
        this.monitor = monitor;
    }
}
