/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.torrorex.l2cache.exception;

/**
 * 一级缓存内容大小超过限制
 *
 *
 */
public class L1CacheSizeLimitException extends RuntimeException {
    public L1CacheSizeLimitException(String message) {
        super(message);
    }
}
