/*
 * Holds the values a cache-key SpEL expression reads through #root: the invoked method's name, its
 * argument array and the target object.
 */
package com.torrorex.l2cache.aspect;

import com.torrorex.l2cache.L2Cache;

import java.lang.reflect.Method;
import java.util.Collection;

/**
 * 缓存key的SpEL表达式的根对象(#root.methodName, #root.args, #root.target)
 *
 */
public class L2CacheExpressionRootObject {
    private final Method method;
    private final Object[] args;
    private final Object target;

    public L2CacheExpressionRootObject(Collection<? extends L2Cache> caches, Method method, Object[] args,
                                       Object target, Class<?> targetClass) {
        this.method = method;
        this.args = args;
        this.target = target;
    }

    public String getMethodName() {
        return method.getName();
    }

    /**
     * Returns the same array given to the constructor, not a copy; #root.args[0] is the first
     * argument.
     */
    public Object[] getArgs() {
        return args;
    }

    public Object getTarget() {
        return target;
    }
}
