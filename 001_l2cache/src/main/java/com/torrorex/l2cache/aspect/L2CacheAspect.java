/*
 * AspectJ-style aspect that intercepts methods carrying the three cache annotations and routes
 * their calls through named L2Cache instances from L2CacheManager. Each advice first turns the
 * annotation's cacheNames and SpEL key, evaluated against the call's arguments, into a string key.
 * It then looks up the cache by name, building it from the annotation's settings only if none
 * exists yet. Cacheable loads through computeIfAbsent, put writes the result after the call, and
 * evict removes the key before the call. Key-resolution and L1 size-limit failures are logged, and
 * the method then runs uncached.
 */
package com.torrorex.l2cache.aspect;

import com.torrorex.l2cache.L2Cache;
import com.torrorex.l2cache.L2CacheBuilder;
import com.torrorex.l2cache.L2CacheConfig;
import com.torrorex.l2cache.L2CacheManager;
import com.torrorex.l2cache.annotation.L2CacheEvict;
import com.torrorex.l2cache.annotation.L2CachePut;
import com.torrorex.l2cache.annotation.L2Cacheable;
import com.torrorex.l2cache.constant.BaseCacheString;
import com.torrorex.l2cache.constant.CacheDefaultConfig;
import com.torrorex.l2cache.exception.CacheKeySpelResolveException;
import com.torrorex.l2cache.exception.L1CacheSizeLimitException;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Aspect
public class L2CacheAspect{
    private static final Logger LOGGER = LoggerFactory.getLogger(L2CacheAspect.class);
    private SpelExpressionParser parser = new SpelExpressionParser();
    /**
     * Lets key expressions refer to arguments by parameter name as well as by #p0-style position.
     */
    private DefaultParameterNameDiscoverer nameDiscoverer = new DefaultParameterNameDiscoverer();
    /**
     * Copied into every cache config built here and into the base cache.
     */
    private String l2Prefix;

    public L2CacheAspect(String l2Prefix){
        this.l2Prefix = l2Prefix;
        initBaseCacheIntoL2CacheGroup();
    }

    /**
     * Builds the cache under the name the annotations use by default, with the base L1 limit and a
     * 120-second expire-after-write, when the aspect is constructed.
     */
    private void initBaseCacheIntoL2CacheGroup(){
        L2CacheBuilder.builder().l1Limit(CacheDefaultConfig.BASE_OBJECT_CACHE_L1_LIMIT).expireAfterWrite(120L, TimeUnit.SECONDS).l2Prefix(l2Prefix).buildCache(BaseCacheString.BASE_OBJECT_CACHE_NAME);
    }

    /**
     * Returns the value stored for the key, or runs the method inside computeIfAbsent and hands
     * its result to the cache with the cacheNull flag and the per-call expiry.
     */
    @Around("@annotation(l2Cacheable)")
    public Object executeCacheableCall(final ProceedingJoinPoint pjp, final L2Cacheable l2Cacheable) throws Throwable {
        Object result;
        try {
            String key = this.generateKeyBySpEL(l2Cacheable.cacheNames(), l2Cacheable.allowCacheKeyNull(), l2Cacheable.cacheKeyNullDefaultValue(), l2Cacheable.key(), pjp);
            L2Cache<Object> l2Cache = this.getCache(l2Cacheable.cacheNames(), createConfig(l2Cacheable), true);
            result = l2Cache.computeIfAbsent(key, k -> {
                Object res = null;
                // Any throwable from the method, checked ones included, leaves the lambda
                // unwrapped through doThrow, so callers see the method's own exception.
                try { res = pjp.proceed(); }
                catch (Throwable throwable) { doThrow(throwable); }
                return res;
            },l2Cacheable.cacheNull(), l2Cacheable.expire(), l2Cacheable.expire() == 0? null : l2Cacheable.expireUnit());
        } catch (L1CacheSizeLimitException | CacheKeySpelResolveException ex) {
            LOGGER.error(ex.getMessage(), ex);
            // A bad key or an L1 size-limit failure falls back to a plain call, so the method
            // still runs without caching.
            result = pjp.proceed();
        }
        return result;
    }

    /**
     * The method always runs first, and an exception from it propagates before anything is
     * written. Its result is then stored, but a null result is skipped unless cacheNull is set.
     * Caching failures are only logged, and the result is returned either way.
     */
    @Around("@annotation(l2CachePut)")
    public Object executeCachePutCall(final ProceedingJoinPoint pjp, final L2CachePut l2CachePut) throws Throwable {
        Object result = pjp.proceed();
        try {
            String key = this.generateKeyBySpEL(l2CachePut.cacheNames(), l2CachePut.allowCacheKeyNull(), l2CachePut.cacheKeyNullDefaultValue(), l2CachePut.key(), pjp);
            L2Cache<Object> l2Cache = this.getCache(l2CachePut.cacheNames(), createConfig(l2CachePut), true);
            if(result != null || l2CachePut.cacheNull()) l2Cache.put(key, result, l2CachePut.expire(), l2CachePut.expire() == 0? null :l2CachePut.expireUnit());
        } catch (L1CacheSizeLimitException | CacheKeySpelResolveException ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Removes the entry before the method runs, so the entry is gone even if the method then
     * throws. The cache is looked up but never created, so an unknown name leaves nothing to
     * remove.
     */
    @Around("@annotation(l2CacheEvict)")
    public Object executeCacheEvictCall(final ProceedingJoinPoint pjp, final L2CacheEvict l2CacheEvict) throws Throwable {
        try {
            String key = this.generateKeyBySpEL(l2CacheEvict.cacheNames(), l2CacheEvict.allowCacheKeyNull(), l2CacheEvict.cacheKeyNullDefaultValue(), l2CacheEvict.key(), pjp);
            L2Cache<Object> l2Cache = this.getCache(l2CacheEvict.cacheNames(), null, false);
            if(l2Cache != null){
                l2Cache.remove(key);
            }
        } catch (L1CacheSizeLimitException | CacheKeySpelResolveException ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
        return pjp.proceed();
    }

    /**
     * For L2Cacheable or L2CachePut, copies the name, L1 limit, broadcast, version and default
     * expiry from the annotation; the prefix is always set.
     */
    private L2CacheConfig createConfig(Object cacheAnnotation){
        L2CacheConfig cacheConfig = new L2CacheConfig();
        cacheConfig.setL2Prefix(l2Prefix);
        if(cacheAnnotation instanceof L2Cacheable){
            L2Cacheable l2CacheAnnotation = ((L2Cacheable)cacheAnnotation);
            cacheConfig.setName(l2CacheAnnotation.cacheNames());
            cacheConfig.setL1Limit(l2CacheAnnotation.l1Limit());
            cacheConfig.setBroadcast(l2CacheAnnotation.broadcast());
            cacheConfig.setVersion(l2CacheAnnotation.version());
            cacheConfig.setDefaultExpireAfterWrite(l2CacheAnnotation.expire());
            cacheConfig.setDefaultExpireAfterWriteTimeUnit(l2CacheAnnotation.expireUnit());
        }else
        if(cacheAnnotation instanceof L2CachePut){
            L2CachePut l2CacheAnnotation = ((L2CachePut)cacheAnnotation);
            cacheConfig.setName(l2CacheAnnotation.cacheNames());
            cacheConfig.setL1Limit(l2CacheAnnotation.l1Limit());
            cacheConfig.setBroadcast(l2CacheAnnotation.broadcast());
            cacheConfig.setVersion(l2CacheAnnotation.version());
            cacheConfig.setDefaultExpireAfterWrite(l2CacheAnnotation.expire());
            cacheConfig.setDefaultExpireAfterWriteTimeUnit(l2CacheAnnotation.expireUnit());
        }else
        if(cacheAnnotation instanceof L2CacheEvict){
            L2CacheEvict l2CacheAnnotation = ((L2CacheEvict)cacheAnnotation);
            cacheConfig.setName(l2CacheAnnotation.cacheNames());
        }
        return cacheConfig;
    }

    /**
     * Returns the registered cache whenever the manager knows the name, so settings on later
     * annotations that share the name have no effect. Otherwise it builds the cache from
     * cacheConfig, or returns null when createCache is false.
     */
    private L2Cache<Object> getCache(String cacheName, L2CacheConfig cacheConfig , boolean createCache){
        if(L2CacheManager.getInstance().exist(cacheName)){
            return L2CacheManager.getInstance().get(cacheName);
        }
        if(!createCache)return null;
        return L2CacheBuilder.builder().config(cacheConfig).buildCache(cacheName);
    }

    // rethrows any throwable, checked ones included, without wrapping
    static <E extends Throwable>void doThrow(Throwable e) throws E { throw (E)e;}

    private Object[] extractArgs(final Method method,final  Object[] args) {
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
     * A blank expression yields the signature text plus Arrays.deepToString of the raw arguments,
     * with no prefix and no null substitution. Otherwise each argument is bound as #p0, #p1 and so
     * on, and also under its parameter name. Example: cacheNames "user", key "#id" and argument 7
     * give "user:7".
     */
    private String generateKeyBySpEL(String cacheName, boolean allowCacheKeyNull, String cacheKeyNullDefaultValue, String spELString, ProceedingJoinPoint joinPoint){
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        if(!StringUtils.hasText(spELString)) return methodSignature.toString() + Arrays.deepToString(joinPoint.getArgs());

        Expression expression = parser.parseExpression(spELString);
        L2CacheExpressionRootObject rootObject = new L2CacheExpressionRootObject(null,methodSignature.getMethod(), joinPoint.getArgs(), joinPoint.getTarget(), joinPoint.getTarget().getClass());
        StandardEvaluationContext context = new StandardEvaluationContext(rootObject);

        String[] paramNames = nameDiscoverer.getParameterNames(methodSignature.getMethod());
        Object[] args = joinPoint.getArgs();
        for (int i = 0; i < args.length; i++) {
            Object argsValue = args[i];
            if(allowCacheKeyNull && argsValue == null) argsValue = cacheKeyNullDefaultValue;
            // The discoverer can return null when names are unavailable; then only the positional
            // variables are bound.
            if(paramNames != null){
                context.setVariable(paramNames[i],argsValue);
            }
            context.setVariable("p" + i, argsValue);
        }

        // The fallback name affects only the key prefix, not which cache is looked up.
        if(StringUtils.isEmpty(cacheName)) cacheName = BaseCacheString.BASE_OBJECT_CACHE_NAME;
        Object expressionValue = expression.getValue(context);
        // The advices catch this exception and run the method uncached.
        if(expressionValue == null) throw new CacheKeySpelResolveException(String.format("spELString[%s] resolve error",spELString));
        return cacheName + ":" + expressionValue.toString();
    }
}
