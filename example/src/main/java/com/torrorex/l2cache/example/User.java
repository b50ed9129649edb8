/*
 * Serializable user bean for the example service, recording the id, the name and which instance
 * built it, so a response shows the process that loaded a cached value.
 */
package com.torrorex.l2cache.example;

import java.io.Serializable;

public class User implements Serializable {
    private long id;
    private String name;
    //由哪个实例加载
    private String loadedBy;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLoadedBy() {
        return loadedBy;
    }

    public void setLoadedBy(String loadedBy) {
        this.loadedBy = loadedBy;
    }
}
