/*
 * Checks that a monitored cache's statistics reach L2Monitor and stop after stopMonitor. It also
 * checks that L2Monitor keeps at most the last five StatInfo entries for each cache name.
 */
package com.torrorex.l2cache.monitor;

import com.alicp.jetcache.support.StatInfo;
import com.torrorex.l2cache.L2Cache;
import com.torrorex.l2cache.L2CacheBuilder;

import java.time.Duration;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.Test;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.*;

class L2MonitorTest {

    @Test
    void startedMonitorFeedsL2MonitorUntilStopped() throws InterruptedException {
        L2Cache<Object> cache = L2CacheBuilder.builder().l2Prefix("l2cache-monitor-test").monitor(true)
                .buildCache("monitor-test");
        cache.put("m1", "v");
        cache.get("m1");
        // statistics are handed on at every 30 second boundary
        await().atMost(Duration.ofSeconds(35)).until(() -> L2Monitor.getInstance().getL2StatsCollectMap().containsKey("monitor-test"));
        StatInfo statInfo = L2Monitor.getInstance().getL2StatsCollectMap().get("monitor-test").peek();
        // L1 statistics appear under the cache name plus "_L1", with the single get above counted
        // as a hit.
        assertTrue(statInfo.getStats().stream().anyMatch(s -> "monitor-test_L1".equals(s.getCacheName()) && s.getGetHitCount() == 1));

        cache.stopMonitor();
        int collected = L2Monitor.getInstance().getL2StatsCollectMap().get("monitor-test").size();
        // Waits past a 30 second boundary to show that no new entry arrives once the monitor is
        // stopped.
        Thread.sleep(31_000);
        assertEquals(collected, L2Monitor.getInstance().getL2StatsCollectMap().get("monitor-test").size());
        cache.startMonitor();
        cache.stopMonitor();
    }

    @Test
    void keepsTheLastFive() {
        StatInfo[] infos = new StatInfo[7];
        // Collects seven entries; the oldest two are dropped, which leaves entries 2 to 6 in
        // order.
        for (int i = 0; i < infos.length; i++) {
            infos[i] = new StatInfo();
            L2Monitor.getInstance().collect("monitor-keep-five", infos[i]);
        }
        ConcurrentLinkedQueue<StatInfo> kept = L2Monitor.getInstance().getL2StatsCollectMap().get("monitor-keep-five");
        assertArrayEquals(new StatInfo[]{infos[2], infos[3], infos[4], infos[5], infos[6]}, kept.toArray());
    }
}
