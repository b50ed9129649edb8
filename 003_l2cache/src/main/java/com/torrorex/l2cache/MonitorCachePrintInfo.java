/*
 * Holds one monitoring event that L2CacheMonitorManager turns into JSON. fastjson reads it through
 * the getters, so the output fields are monitor, prefix, cachename, cmd and value.
 */
package com.torrorex.l2cache;

import java.io.Serializable;

public class MonitorCachePrintInfo implements Serializable {

    private String monitor;
    private String prefix;
    private String cachename;
    private String cmd;
    /**
     * Starts at 1, so each event counts once even if setValue is never called.
     */
    private Integer value = 1;

    public String getMonitor() {
        return monitor;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getCachename() {
        return cachename;
    }

    public String getCmd() {
        return cmd;
    }

    public Integer getValue() {
        return value;
    }

    public void setMonitor(String monitor) {
        this.monitor = monitor;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setCachename(String cachename) {
        this.cachename = cachename;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setValue(Integer value) {
        this.value = value;
    }
}
