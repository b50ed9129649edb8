package com.torrorex.l2cache.aspect;

import com.torrorex.l2cache.L2Cache;

import java.lang.reflect.Method;
import java.util.Collection;

/**
 * 缓存key的SpEL表达式的根对象(#root)
 *
 */
public class L2CacheExpressionRootObject {
    private final Collection<? extends L2Cache> caches;
    private final Method method;
    private final Object[] args;
    private final Object target;
    private final Class<?> targetClass;

    public L2CacheExpressionRootObject(Collection<? extends L2Cache> caches, Method method, Object[] args,
                                       Object target, Class<?> targetClass) {
        this.caches = caches;
        this.method = method;
        this.args = args;
        this.target = target;
        this.targetClass = targetClass;
    }

    public Collection<? extends L2Cache> getCaches() {
        return caches;
    }

    public Method getMethod() {
        return method;
    }

    public String getMethodName() {
        return method.getName();
    }

    public Object[] getArgs() {
        return args;
    }

    public Object getTarget() {
        return target;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }
}
