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
        MonitorCachePrintInfo map = new MonitorCachePrintInfo();
        map.setMonitor(monitorcachename);
        map.setPrefix(L2_PREFIX);
        map.setCachename(cachename);
        map.setCmd(cmd);
        map.setValue(1);
        System.out.println(JSON.toJSONString(map));
    }

    @Override
    public void close() throws IOException {

    }
}
