/*
 * Result of a management call, carrying a success flag and a message; CacheGetResult adds a
 * returned value.
 */
package com.torrorex.l2cache.manage.controller.dto;

/**
 * 管理API的结果
 *
 * @see com.torrorex.l2cache.manage.controller.ManageController
 */
public class BaseResult {

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 说明
     */
    private String message;

    public boolean isSuccess() {
        return success;
    }

    /**
     * Defaults to false, so a result that never sets it reports failure.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
