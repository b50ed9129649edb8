/*
 * Intercepts methods carrying the cache annotations and routes them through named L2Cache
 * instances that store return values as JSON strings. Each advice first reports an event through
 * L2CacheMonitorManager and then builds a key with generateKeyBySpEL. When key building fails, the
 * method simply runs uncached. Caches are looked up in L2CacheManager and built from the
 * annotation's settings on first use. Cached JSON is turned back into the method's declared return
 * type by JsonStringToMethodObject.
 */
package com.torrorex.l2cache.aspect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrorex.l2cache.L2Cache;
import com.torrorex.l2cache.L2CacheBuilder;
import com.torrorex.l2cache.L2CacheConfig;
import com.torrorex.l2cache.L2CacheManager;
import com.torrorex.l2cache.L2CacheMonitorManager;
import com.torrorex.l2cache.annotation.L2CacheEvict;
import com.torrorex.l2cache.annotation.L2CachePut;
import com.torrorex.l2cache.annotation.L2Cacheable;
import com.torrorex.l2cache.annotation.L2CacheableJson;
import com.torrorex.l2cache.constant.BaseCacheString;
import com.torrorex.l2cache.constant.CacheDefaultConfig;
import com.torrorex.l2cache.exception.L1CacheSizeLimitException;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Aspect
public class L2CacheAspect {
    private static final Logger LOGGER = LoggerFactory.getLogger(L2CacheAspect.class);
    public static Map<String, Map<String, Long>> cacheInfo = new HashMap<>();
    private SpelExpressionParser parser = new SpelExpressionParser();
    private DefaultParameterNameDiscoverer nameDiscoverer = new DefaultParameterNameDiscoverer();
    private String l2Prefix;

    public L2CacheAspect(String l2Prefix) {
        this.l2Prefix = l2Prefix;
        initBaseCacheIntoL2CacheGroup();
    }

    /**
     * Builds the cache for the default cache name up front, with the default L1 limit and a
     * 120-second write expiry.
     */
    private void initBaseCacheIntoL2CacheGroup() {
        L2CacheBuilder.builder()
                .l1Limit(CacheDefaultConfig.BASE_OBJECT_CACHE_L1_LIMIT)
                .expireAfterWrite(120, TimeUnit.SECONDS)
                .l2Prefix(l2Prefix)
                .buildCache(BaseCacheString.BASE_OBJECT_CACHE_NAME);
    }

    /**
     * Serves the call from the cache, running the method only inside computeIfAbsent's loader when
     * the key is absent. The monitor events are get on every call, miss and set when the loader
     * runs, and hit otherwise.
     */
    @Around(value = "@annotation(l2Cacheable)")
    public Object executeCacheableJsonCall(ProceedingJoinPoint pjp, L2Cacheable l2Cacheable) throws Throwable {
        L2CacheMonitorManager.getInstance(l2Prefix).setMonitorInfo(l2Cacheable.cacheNames(), "get");
        Map key = generateKeyBySpEL(l2Cacheable.cacheNames(), l2Cacheable.key(), pjp);
        // The loader sets this so the code after computeIfAbsent can tell a miss from a hit. It is
        // an AtomicReference because a lambda can only capture effectively final locals.
        AtomicReference<Boolean> ismiss = new AtomicReference<Boolean>(false);
        if (key.get("success").equals(true)) {
            L2Cache<Object> l2Cache = getCache(l2Cacheable.cacheNames(), createConfig(l2Cacheable), true);
            String result;
            try {
                // The loader returns a JSON string, so entries in these caches are strings and the
                // cast holds. An expire of 0 passes a null unit instead of expireUnit.
                result = (String) l2Cache.computeIfAbsent(key.get("key").toString(), k -> {
                    Object res = null;
                    try {
                        res = pjp.proceed();
                        L2CacheMonitorManager.getInstance(l2Prefix).setMonitorInfo(l2Cacheable.cacheNames(), "miss");
                        L2CacheMonitorManager.getInstance(l2Prefix).setMonitorInfo(l2Cacheable.cacheNames(), "set");
                        ismiss.set(true);
                    } catch (Throwable throwable) {
                        // Rethrows the method's own exception unchanged through the lambda, which
                        // cannot declare checked exceptions.
                        doThrow(throwable);
                    }
                    return JSON.toJSONString(res);
                }, l2Cacheable.cacheNull(), l2Cacheable.expire(), (l2Cacheable.expire() == 0 ? null : l2Cacheable.expireUnit()));
            } catch (L1CacheSizeLimitException ex) {
                LOGGER.error(ex.getMessage(), ex);
                result = JSON.toJSONString(pjp.proceed());
            }
            if (!ismiss.get()) L2CacheMonitorManager.getInstance(l2Prefix).setMonitorInfo(l2Cacheable.cacheNames(), "hit");
            return JsonStringToMethodObject(result, pjp);
        }
        // With no usable key, the method runs without touching the cache.
        return pjp.proceed();
    }

    @Around(value = "@annotation(l2CacheableJson)")
    public Object executeCacheableJsonAnnotationCall(ProceedingJoinPoint pjp, L2CacheableJson l2CacheableJson) throws Throwable {
        // Turns the L2CacheableJson attributes into a synthesized L2Cacheable so both annotations
        // share one code path.
        return executeCacheableJsonCall(pjp, AnnotationUtils.synthesizeAnnotation(
                AnnotationUtils.getAnnotationAttributes(l2CacheableJson), L2Cacheable.class, null));
    }

    /**
     * Decodes by the method's declared generic return type. Map types use parseObject with the
     * full type. A parameterized type whose first argument is a Map gives an untyped JSON array.
     * Other parameterized types decode elements as their first type argument, which is cast to
     * Class and must be a plain class; the result is a Set when the raw type is Set and a List
     * otherwise. For example, List<User> yields parseArray(json, User.class). Non-generic types
     * use parseObject with that class, and a non-method signature gives null.
     */
    private Object JsonStringToMethodObject(String json, ProceedingJoinPoint pjp) throws Throwable {
        Signature signature = pjp.getSignature();
        if (signature instanceof MethodSignature) {
            MethodSignature methodSignature = (MethodSignature) signature;
            Type t = methodSignature.getMethod().getAnnotatedReturnType().getType();
            if (t.getTypeName().startsWith(Map.class.getTypeName()) || t.getTypeName().startsWith(HashMap.class.getTypeName()))
                return JSONObject.parseObject(json, t);
            if ((t instanceof ParameterizedType)) {
                if (((ParameterizedType) t).getActualTypeArguments()[0].getTypeName().startsWith(Map.class.getName())) {
                    return JSONObject.parseArray(json);
                }
                Class clazz = (Class) ((ParameterizedType) t).getActualTypeArguments()[0];
                if (((ParameterizedType) t).getRawType().getTypeName().equals(Set.class.getName())) {
                    return JSONObject.parseArray(json, clazz).stream().collect(Collectors.toSet());
                }
                return JSONObject.parseArray(json, clazz);
            } else {
                Class clazz = (Class) t;
                return JSONObject.parseObject(json, clazz);
            }
        }
        return null;
    }

    /**
     * Always runs the method, then overwrites the entry with its JSON; a null result is stored
     * only when cacheNull is set. pset is reported whether or not a value is written. A size-limit
     * refusal is only logged, so the caller still gets the result.
     */
    @Around(value = "@annotation(l2CachePut)")
    public Object executeCachePutCall(ProceedingJoinPoint pjp, L2CachePut l2CachePut) throws Throwable {
        L2CacheMonitorManager.getInstance(l2Prefix).setMonitorInfo(l2CachePut.cacheNames(), "pget");
        Map key = generateKeyBySpEL(l2CachePut.cacheNames(), l2CachePut.key(), pjp);
        if (key.get("success").equals(true)) {
            Object result = pjp.proceed();
            L2CacheMonitorManager.getInstance(l2Prefix).setMonitorInfo(l2CachePut.cacheNames(), "pset");
            L2Cache<Object> l2Cache = getCache(l2CachePut.cacheNames(), createConfig(l2CachePut), true);
            try {
                if (result != null || l2CachePut.cacheNull()) l2Cache.put(key.get("key").toString(), JSON.toJSONString(result), l2CachePut.expire(), (l2CachePut.expire() == 0 ? null : l2CachePut.expireUnit()));
            } catch (L1CacheSizeLimitException ex) {
                LOGGER.error(ex.getMessage(), ex);
            }
            return result;
        }
        return pjp.proceed();
    }

    @Around(value = "@annotation(l2CacheEvict)")
    public Object executeCacheEvictCall(ProceedingJoinPoint pjp, L2CacheEvict l2CacheEvict) throws Throwable {
        L2CacheMonitorManager.getInstance(l2Prefix).setMonitorInfo(l2CacheEvict.cacheNames(), "remove");
        Map key = generateKeyBySpEL(l2CacheEvict.cacheNames(), l2CacheEvict.key(), pjp);
        if (key.get("success").equals(true)) {
            // Passes no config and forbids creation, so evicting from a cache that was never built
            // does nothing.
            L2Cache<Object> l2Cache = getCache(l2CacheEvict.cacheNames(), null, false);
            if (l2Cache != null) {
                // The entry is removed before the method runs, so it stays removed even if the
                // method throws.
                l2Cache.remove(key.get("key").toString());
            }
            return pjp.proceed();
        }
        return pjp.proceed();
    }

    /**
     * Copies the annotation's settings onto a new config. For L2CacheEvict only the name is set,
     * and any other object leaves just the prefix.
     */
    private L2CacheConfig createConfig(Object cacheAnnotation) {
        L2CacheConfig cacheConfig = new L2CacheConfig();
        cacheConfig.setL2Prefix(l2Prefix);
        if (cacheAnnotation instanceof L2Cacheable) {
            L2Cacheable l2CacheAnnotation = (L2Cacheable) cacheAnnotation;
            cacheConfig.setName(l2CacheAnnotation.cacheNames());
            cacheConfig.setL1Limit(l2CacheAnnotation.l1Limit());
            cacheConfig.setBroadcast(l2CacheAnnotation.broadcast());
            cacheConfig.setVersion(l2CacheAnnotation.version());
            cacheConfig.setDefaultExpireAfterWrite(l2CacheAnnotation.expire());
            cacheConfig.setDefaultExpireAfterWriteTimeUnit(l2CacheAnnotation.expireUnit());
        } else if (cacheAnnotation instanceof L2CachePut) {
            L2CachePut l2CacheAnnotation = (L2CachePut) cacheAnnotation;
            cacheConfig.setName(l2CacheAnnotation.cacheNames());
            cacheConfig.setL1Limit(l2CacheAnnotation.l1Limit());
            cacheConfig.setBroadcast(l2CacheAnnotation.broadcast());
            cacheConfig.setVersion(l2CacheAnnotation.version());
            cacheConfig.setDefaultExpireAfterWrite(l2CacheAnnotation.expire());
            cacheConfig.setDefaultExpireAfterWriteTimeUnit(l2CacheAnnotation.expireUnit());

        } else if (cacheAnnotation instanceof L2CacheEvict) {
            L2CacheEvict l2CacheAnnotation = (L2CacheEvict) cacheAnnotation;
            cacheConfig.setName(l2CacheAnnotation.cacheNames());
        }
        return cacheConfig;
    }

    /**
     * An already registered cache is returned as is, so the settings in cacheConfig only matter
     * when the cache is first built. Later annotations on the same name with other limits or
     * expiries do not change it.
     */
    private L2Cache<Object> getCache(String cacheName, L2CacheConfig cacheConfig, boolean createCache) {
        if (L2CacheManager.getInstance().exist(cacheName)) {
            return L2CacheManager.getInstance().get(cacheName);
        }
        if (!createCache) return null;
        return L2CacheBuilder.builder().config(cacheConfig).buildCache(cacheName);
    }

    /**
     * The cast to E is erased, so any Throwable, checked or not, leaves here unchanged without the
     * caller declaring it.
     */
    static <E extends Throwable> void doThrow(Throwable e) throws E {
        throw (E) e;
    }

    private Object[] extractArgs(Method method, Object[] args) {
        if (!method.isVarArgs()) {
            return args;
        }
        Object[] varArgs = ObjectUtils.toObjectArray(args[args.length - 1]);
        Object[] combinedArgs = new Object[args.length - 1 + varArgs.length];
        System.arraycopy(args, 0, combinedArgs, 0, args.length - 1);
        System.arraycopy(varArgs, 0, combinedArgs, args.length - 1, varArgs.length);
        return combinedArgs;
    }

    /**
     * Returns a map with success and key. Without an expression, the key is the method signature
     * text followed by the arguments, with no cache-name prefix; a call with the argument 42 ends
     * in [42]. With an expression, the key is cacheName:value, so cacheNames "user" and key "#id"
     * with id 42 give "user:42".
     */
    private Map generateKeyBySpEL(String cacheName, String spELString, ProceedingJoinPoint joinPoint) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("success", true);
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        if (!StringUtils.hasText(spELString)) {
            ret.put("key", methodSignature.toString() + Arrays.deepToString(joinPoint.getArgs()));
            return ret;
        }
        Expression expression = parser.parseExpression(spELString);
        L2CacheExpressionRootObject rootObject = new L2CacheExpressionRootObject(null
                , methodSignature.getMethod(), joinPoint.getArgs(), joinPoint.getTarget(), joinPoint.getTarget().getClass());
        EvaluationContext context = new StandardEvaluationContext(rootObject);
        String[] paramNames = nameDiscoverer.getParameterNames(methodSignature.getMethod());
        Object[] args = joinPoint.getArgs();
        // Each argument is bound twice, under its parameter name and as p0, p1 and so on, so #id
        // and #p0 both reach a first parameter named id.
        for (int i = 0; i < args.length; i++) {
            context.setVariable(paramNames[i], args[i]);
            context.setVariable("p" + i, args[i]);
        }
        if (StringUtils.isEmpty(cacheName)) {
            cacheName = BaseCacheString.BASE_OBJECT_CACHE_NAME;
        }
        // Only evaluation is guarded. An evaluation error, including a null result whose toString
        // fails, sets success to false so callers run uncached, while a parse error above is not
        // caught here.
        try {
            ret.put("key", cacheName + ":" + expression.getValue(context).toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            ret.put("success", false);
            LOGGER.error("generateKeyBySpEL- " + spELString + " -计算出错：" + ex.getMessage());
        }
        return ret;
    }
}
