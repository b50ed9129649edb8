/*
 * Stat logger bound to one cache name: JetCache's logger first logs each statistics snapshot, then
 * the snapshot goes to the L2Monitor singleton with that name.
 */
package com.torrorex.l2cache.monitor;

import com.alicp.jetcache.support.StatInfo;
import com.alicp.jetcache.support.StatInfoLogger;

/**
 * 输出统计日志, 并将统计结果交给{@link L2Monitor}
 *
 */
public class L2StatInfoLogger extends StatInfoLogger {
    private String cacheName;

    public L2StatInfoLogger(boolean verboseLog, String cacheName) {
        super(verboseLog);
        this.cacheName = cacheName;
    }

    @Override
    public void accept(StatInfo statInfo) {
        super.accept(statInfo);
        L2Monitor.getInstance().collect(cacheName, statInfo);
    }
}
