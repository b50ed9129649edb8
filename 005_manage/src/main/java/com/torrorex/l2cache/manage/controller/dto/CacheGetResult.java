/*
 * Management result that adds a fetched value to the success flag and message, typed as Object so
 * that any cached value fits.
 */
package com.torrorex.l2cache.manage.controller.dto;

/**
 * 带返回值的管理API结果
 *
 * @see com.torrorex.l2cache.manage.controller.ManageController
 */
public class CacheGetResult extends BaseResult {

    /**
     * 返回值
     */
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
