/*
 * Unchecked exception for a cache-key SpEL expression that fails to resolve; it carries a message
 * only.
 */
package com.torrorex.l2cache.exception;

/**
 * 缓存key的SpEL表达式解析失败
 *
 *
 */
public class CacheKeySpelResolveException extends RuntimeException {
    public CacheKeySpelResolveException(String message) {
        super(message);
    }
}
