/*
 * Declares an empty public class with no fields or methods.
 */
package com.torrorex.l2cache.aspect;

public class L2CacheOperationContext {

}
