/*
 * Emits cache monitoring events as one JSON line each on standard output, tagged with a monitor
 * name, a key prefix, a cache name and a command, with a count of 1. One shared instance is
 * created lazily with double-checked locking. The prefix given on the first getInstance call is
 * the one kept, and later prefix arguments are ignored.
 */
package com.torrorex.l2cache;

import com.alibaba.fastjson.JSON;

import java.io.Closeable;
import java.io.IOException;

public class L2CacheMonitorManager implements Closeable {
    private static L2CacheMonitorManager instance;
    private static String L2_PREFIX = "";
    private static String monitorcachename = "monitor_l2cache";

    public static L2CacheMonitorManager getInstance(String l2Prefix) {
        if (instance == null) {
            synchronized (L2CacheMonitorManager.class) {
                if (instance == null) {
                    instance = new L2CacheMonitorManager(l2Prefix);
                }
            }
        }
        return instance;
    }

    private L2CacheMonitorManager(String l2Prefix) {
        L2_PREFIX = l2Prefix;
    }

    public void setMonitorInfo( String cachename, String cmd) {
        MonitorCachePrintInfo printInfo = new MonitorCachePrintInfo();
        printInfo.setMonitor(monitorcachename);
        printInfo.setPrefix(L2_PREFIX);
        printInfo.setCachename(cachename);
        printInfo.setCmd(cmd);
        printInfo.setValue(1);
        System.out.println(JSON.toJSONString(printInfo));
    }

    @Override
    public void close() throws IOException {

    }
}
