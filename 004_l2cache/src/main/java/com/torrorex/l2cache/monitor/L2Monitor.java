/*
 * Keeps a short queue of recent JetCache StatInfo snapshots for each cache name, inside a lazily
 * created singleton. collect adds a snapshot and drops the oldest one once the queue is full.
 * getL2StatsCollectMap gives readers the live map.
 */
package com.torrorex.l2cache.monitor;

import com.alicp.jetcache.support.StatInfo;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 统计二级缓存的状况
 *
 */
public class L2Monitor {
    private static L2Monitor instance;
    private ConcurrentHashMap<String, ConcurrentLinkedQueue<StatInfo>> l2StatsCollectMap = new ConcurrentHashMap<>();


    public static L2Monitor getInstance(){
        if (instance == null) {
            synchronized (L2Monitor.class) {
                if (instance == null) {
                    instance = new L2Monitor();
                }
            }
        }

        return instance;
    }

    private L2Monitor(){
    }

    public void collect(String cacheName, StatInfo statInfo){
        // computeIfAbsent creates the queue for a new cache name only once, so concurrent first
        // calls share the same queue.
        ConcurrentLinkedQueue<StatInfo> linkedQueue = l2StatsCollectMap.computeIfAbsent(cacheName, (k) -> new ConcurrentLinkedQueue<StatInfo>());
        // 队列超过 4 条时丢掉最前面那个,只保留最近的五次统计
        if (linkedQueue.size() > 4){
            linkedQueue.poll();
        }
        linkedQueue.add(statInfo);
    }

    public ConcurrentHashMap<String, ConcurrentLinkedQueue<StatInfo>> getL2StatsCollectMap() {
        return l2StatsCollectMap;
    }
}
