/*
 * Exposes HTTP endpoints under /l2cache/manage/ for reading, removing and refreshing cache
 * entries, toggling and reading monitoring, and reporting cache sizes and names. Each endpoint
 * that needs a cache name follows the same path. It falls back to
 * BaseCacheString.BASE_OBJECT_CACHE_NAME when no name is sent, then checks the name through
 * cacheNameCheck, then calls into the L2CacheManager or L2Monitor singleton. Results come back as
 * BaseResult or CacheGetResult objects. Each one carries a success flag, and on a failed check it
 * also carries the message written by cacheNameCheck. Entry keys are namespaced by prefixing the
 * cache name and a colon before they reach the cache.
 */
package com.torrorex.l2cache.manage.controller;

import com.torrorex.l2cache.L2CacheManager;
import com.torrorex.l2cache.constant.BaseCacheString;
import com.torrorex.l2cache.manage.controller.dto.BaseRequest;
import com.torrorex.l2cache.manage.controller.dto.BaseResult;
import com.torrorex.l2cache.manage.controller.dto.CacheGetResult;
import com.torrorex.l2cache.manage.controller.dto.MonitorRequest;
import com.torrorex.l2cache.monitor.L2Monitor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * l2cache管理API
 *
 */
@RestController
@RequestMapping("/l2cache/manage/")
public class ManageController {

    //===========================================缓存===========================================================

    /**
     * 通过key获取单条缓存的值
     */
    @GetMapping("/get")
    public CacheGetResult cacheValueGet(@RequestParam(value = "cache-name", required = false) String cacheName, @RequestParam("key") String key) {
        // A missing cache-name query parameter arrives as null and selects the default cache.
        if (cacheName == null) {
            cacheName = BaseCacheString.BASE_OBJECT_CACHE_NAME;
        }
        CacheGetResult cacheGetResult = new CacheGetResult();
        // cacheNameCheck has already filled in the failure message and flag, so the result can be
        // returned as is.
        if (!cacheNameCheck(cacheGetResult, cacheName)) {
            return cacheGetResult;
        }
        // The stored key is the cache name, a colon and the given key. For example, cache "user"
        // with key "42" reads "user:42". A value that is not present is returned as whatever the
        // cache yields, with success still true.
        Object value = L2CacheManager.getInstance().get(cacheName).get(cacheName + ":" + key);
        cacheGetResult.setValue(value);
        cacheGetResult.setSuccess(true);
        return cacheGetResult;
    }

    /**
     * 通过缓存key删除多级缓存的值
     */
    @PostMapping("/remove")
    public BaseResult cacheRemove(@RequestBody BaseRequest baseRequest) {
        String cacheName = baseRequest.getCacheName();
        if (cacheName == null) {
            cacheName = BaseCacheString.BASE_OBJECT_CACHE_NAME;
        }
        BaseResult baseResult = new BaseResult();
        if (!cacheNameCheck(baseResult, cacheName)) {
            return baseResult;
        }
        // Unlike the other write endpoints, success here mirrors the boolean returned by the
        // cache's remove call rather than being forced to true.
        boolean result = L2CacheManager.getInstance().get(cacheName).remove(cacheName + ":" + baseRequest.getKey());
        baseResult.setSuccess(result);
        return baseResult;
    }

    /**
     * 通过缓存key刷新一级缓存(一般用于分布式的场景下)
     */
    @PostMapping("/refresh-l1")
    public BaseResult cacheRefresh(@RequestBody BaseRequest baseRequest) {
        String cacheName = baseRequest.getCacheName();
        if (cacheName == null) {
            cacheName = BaseCacheString.BASE_OBJECT_CACHE_NAME;
        }
        BaseResult baseResult = new BaseResult();
        if (!cacheNameCheck(baseResult, cacheName)) {
            return baseResult;
        }
        // Uses the same "name:key" form as get and remove. Success is set to true whenever
        // refreshL1 returns without throwing.
        L2CacheManager.getInstance().get(cacheName).refreshL1(cacheName + ":" + baseRequest.getKey());
        baseResult.setSuccess(true);
        return baseResult;
    }

    /**
     * 获取多级缓存的配置
     */
    @GetMapping("/cache")
    public CacheGetResult cacheConfigGet(@RequestParam(value = "cache-name", required = false) String cacheName) {
        if (cacheName == null) {
            cacheName = BaseCacheString.BASE_OBJECT_CACHE_NAME;
        }
        CacheGetResult cacheGetResult = new CacheGetResult();
        if (!cacheNameCheck(cacheGetResult, cacheName)) {
            return cacheGetResult;
        }
        // The value returned is the cache object itself from the manager, not an entry, so the
        // response exposes that cache as it serializes.
        Object value = L2CacheManager.getInstance().get(cacheName);
        cacheGetResult.setValue(value);
        cacheGetResult.setSuccess(true);
        return cacheGetResult;
    }

    /**
     * 开启或关闭指定缓存的监控统计
     */
    @PostMapping("/monitor")
    public BaseResult cacheMonitorSet(@RequestBody MonitorRequest monitorRequest) {
        String cacheName = monitorRequest.getCacheName();
        if (cacheName == null) {
            cacheName = BaseCacheString.BASE_OBJECT_CACHE_NAME;
        }
        BaseResult baseResult = new BaseResult();
        if (!cacheNameCheck(baseResult, cacheName)) {
            return baseResult;
        }
        // A true flag starts monitoring on the named cache and a false flag stops it. An absent
        // "monitor" field deserializes as false.
        if (monitorRequest.isMonitor()) {
            L2CacheManager.getInstance().get(cacheName).startMonitor();
        } else {
            L2CacheManager.getInstance().get(cacheName).stopMonitor();
        }
        baseResult.setSuccess(true);
        return baseResult;
    }

    /**
     * 监控多级缓存项
     *
     * @param cacheName 可以为空，为空时使用默认缓存名称进行校验
     */
    @GetMapping("/monitor")
    public CacheGetResult cacheMonitorGet(@RequestParam(value = "cache-name", required = false) String cacheName) {
        if (cacheName == null) {
            cacheName = BaseCacheString.BASE_OBJECT_CACHE_NAME;
        }
        CacheGetResult cacheGetResult = new CacheGetResult();
        if (!cacheNameCheck(cacheGetResult, cacheName)) {
            return cacheGetResult;
        }
        // The cache name only decides whether a result is returned. The map handed back is fetched
        // from the L2Monitor singleton without using the name.
        Object value = L2Monitor.getInstance().getL2StatsCollectMap();
        cacheGetResult.setValue(value);
        cacheGetResult.setSuccess(true);
        return cacheGetResult;
    }

    /**
     * 监控多级缓存的总存储大小(单位：M)
     *
     * @param cacheName 可以为空，为空将对所有缓存的存储大小进行统计
     */
    @GetMapping("/size")
    public BaseResult cacheSizeGet(@RequestParam(value = "cache-name", required = false) String cacheName) {
        // A CacheGetResult is built even though the declared return type is BaseResult, because
        // only it can carry the numeric value.
        CacheGetResult baseResult = new CacheGetResult();
        // Runs before the "all" substitution, so getCacheTotalSize receives null when no name is
        // given. No existence check is made here.
        double size = L2CacheManager.getInstance().getCacheTotalSize(cacheName);
        baseResult.setValue(size);
        // The default applies only to the message text. For example, size 1.5 with no name gives
        // "all cache size:1.5M".
        if (cacheName == null) {
            cacheName = "all";
        }
        baseResult.setMessage(cacheName + " cache size:" + size + "M");
        baseResult.setSuccess(true);
        return baseResult;
    }

    /**
     * 获取缓存名称列表
     */
    @GetMapping("/name/list")
    public BaseResult cacheNameListGet() {
        // Needs no cache name and performs no check, so success is always true.
        CacheGetResult baseResult = new CacheGetResult();
        baseResult.setValue(L2CacheManager.getInstance().getCacheNames());
        baseResult.setSuccess(true);
        return baseResult;
    }

    //====================================辅助方法===============================================================

    /**
     * 校验缓存名称是否存在
     */
    private boolean cacheNameCheck(BaseResult baseResult, String cacheName) {
        // Writes the failure message and flag into the caller's result object, so callers can
        // return it directly when this yields false.
        if (!L2CacheManager.getInstance().exist(cacheName)) {
            baseResult.setMessage("cache name is not exist");
            baseResult.setSuccess(false);
            return false;
        }
        return true;
    }
}
