/*
 * Exercises L2Cache against Redis directly, without Spring. It covers registration by name,
 * copying on put and get, computeIfAbsent with null caching and expiry, removal, the version
 * counter and broadcast refresh. Each test builds its own named cache under one Redis prefix.
 * otherWriter acts as a second instance writing the same Redis keys, so tests can make Redis
 * differ from a cache's L1 and check when L1 is dropped.
 */
package com.torrorex.l2cache;

import com.torrorex.l2cache.broadcast.CacheRefreshNotification;
import com.torrorex.l2cache.l2.JedisPoolFactory;
import com.torrorex.l2cache.l2.RedissonFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.redisson.api.RTopic;
import org.redisson.codec.SerializationCodec;
import redis.clients.jedis.Jedis;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.*;

class L2CacheTest {
    private static final String PREFIX = "l2cache-core-test";

    @BeforeAll
    static void cleanRedis() {
        try (Jedis jedis = JedisPoolFactory.getInstance().getPool().getResource()) {
            jedis.keys(PREFIX + "*").forEach(jedis::del);
        }
    }

    private static boolean inRedis(String key) {
        try (Jedis jedis = JedisPoolFactory.getInstance().getPool().getResource()) {
            // A Redis key is the prefix, ':' and the cache key, such as "l2cache-core-test:pg".
            return jedis.exists(PREFIX + ":" + key);
        }
    }

    // a second writer on the same Redis keys, as another instance would be
    private static L2Cache<Object> otherWriter() {
        // Its L1 is separate, so its writes leave the tested cache's L1 untouched, as
        // putGetRefreshL1AndCopies expects.
        return L2CacheBuilder.builder().l2Prefix(PREFIX).buildCache("core-other-writer");
    }

    @Test
    void buildingTheSameNameReturnsTheRegisteredCache() {
        L2Cache<Object> cache = L2CacheBuilder.builder().l2Prefix(PREFIX).buildCache("core-build");
        // A second build under a registered name returns the registered instance, whatever the
        // builder settings.
        assertSame(cache, L2CacheBuilder.builder().l1Limit(1).buildCache("core-build"));
        assertTrue(L2CacheManager.getInstance().exist("core-build"));
        assertSame(cache, L2CacheManager.getInstance().get("core-build"));
        assertTrue(L2CacheManager.getInstance().getCacheNames().contains("core-build"));
        assertFalse(L2CacheManager.getInstance().exist("core-never-built"));
    }

    @Test
    void putGetRefreshL1AndCopies() {
        L2Cache<Object> cache = L2CacheBuilder.builder().l2Prefix(PREFIX).buildCache("core-put-get");
        List<String> value = new ArrayList<>(Arrays.asList("a"));
        cache.put("pg", value);
        // Changing the list after put, or changing the list returned by get, leaves the cached
        // value at ["a"], so both put and get work on copies.
        value.add("changed after put");
        List<String> read = (List<String>) cache.get("pg");
        assertEquals(Arrays.asList("a"), read);
        read.add("changed after get");
        assertEquals(Arrays.asList("a"), cache.get("pg"));
        assertTrue(inRedis("pg"));

        otherWriter().put("pg", "from redis");
        // L1 still holds ["a"] until refreshL1 drops it and the next get reads Redis.
        assertEquals(Arrays.asList("a"), cache.get("pg"));
        cache.refreshL1("pg");
        assertEquals("from redis", cache.get("pg"));
    }

    @Test
    void computeIfAbsentLoadsOnceAndCachesNullOnlyWhenAsked() throws InterruptedException {
        L2Cache<Object> cache = L2CacheBuilder.builder().l2Prefix(PREFIX).buildCache("core-compute");
        AtomicInteger loads = new AtomicInteger();
        // Both conditions are always true, so loader always returns "v" and nullLoader always
        // returns null; incrementAndGet only counts loads.
        Function<String, Object> loader = k -> loads.incrementAndGet() > 0 ? "v" : null;
        Function<String, Object> nullLoader = k -> loads.incrementAndGet() > 0 ? null : "v";
        assertEquals("v", cache.computeIfAbsent("c1", loader));
        assertEquals("v", cache.computeIfAbsent("c1", loader));
        assertEquals(1, loads.get());

        cache.computeIfAbsent("c-null", nullLoader);
        cache.computeIfAbsent("c-null", nullLoader);
        // Without the cacheNull flag a null result is not stored, so both calls load: 1 + 2 = 3.
        assertEquals(3, loads.get());
        cache.computeIfAbsent("c-null-cached", nullLoader, true);
        assertNull(cache.computeIfAbsent("c-null-cached", loader, true));
        // With the flag set to true the null is stored, so the next call returns null without
        // running loader: 4.
        assertEquals(4, loads.get());

        cache.computeIfAbsent("c-exp", k -> "first", false, 300, TimeUnit.MILLISECONDS);
        Thread.sleep(600);
        // The 300 ms entry has expired after 600 ms, so the new loader runs.
        assertEquals("second", cache.computeIfAbsent("c-exp", k -> "second", false, 300, TimeUnit.MILLISECONDS));
    }

    @Test
    void putWithExpireLeavesBothLevels() throws InterruptedException {
        L2Cache<Object> cache = L2CacheBuilder.builder().l2Prefix(PREFIX).buildCache("core-expire");
        cache.put("e1", "v", 300, TimeUnit.MILLISECONDS);
        assertEquals("v", cache.get("e1"));
        Thread.sleep(600);
        // The expiry applies both in Redis and in L1.
        assertFalse(inRedis("e1"));
        assertNull(cache.get("e1"));
    }

    @Test
    void removeAndRemoveAll() {
        L2Cache<Object> cache = L2CacheBuilder.builder().l2Prefix(PREFIX).buildCache("core-remove");
        cache.put("r1", "1");
        cache.put("r2", "2");
        cache.put("r3", "3");
        assertTrue(cache.remove("r1"));
        assertNull(cache.get("r1"));
        assertFalse(inRedis("r1"));
        cache.removeAll(new HashSet<>(Arrays.asList("r2", "r3")));
        assertNull(cache.get("r2"));
        assertNull(cache.get("r3"));
        assertFalse(inRedis("r2") || inRedis("r3"));
    }

    @Test
    void versionCounterDropsStaleL1Value() {
        L2Cache<Object> cache = L2CacheBuilder.builder().l2Prefix(PREFIX).version(true).buildCache("core-version");
        L2Cache<Object> other = L2CacheBuilder.builder().l2Prefix(PREFIX).version(true).buildCache("core-version-other");
        // A version key is the prefix, ":l2-v:" and the cache key.
        String versionKey = PREFIX + ":l2-v:v1";
        assertEquals(versionKey, cache.getRedisVersionKey("v1"));
        cache.put("v1", "old");
        // Each put increments the counter: 1 after this put, 2 after the other cache's put.
        assertEquals(1L, RedissonFactory.getInstance().getClient().getAtomicLong(versionKey).get());
        assertEquals("old", cache.get("v1"));

        other.put("v1", "new");
        assertEquals(2L, RedissonFactory.getInstance().getClient().getAtomicLong(versionKey).get());
        // The L1 value "old" is dropped because the counter moved, and get reads "new" from Redis.
        assertEquals("new", cache.get("v1"));

        other.removeAll(new HashSet<>(Arrays.asList("v1")));
        // A removal through the other cache also invalidates this cache's L1 copy.
        assertNull(cache.get("v1"));
    }

    @Test
    void broadcastDropsKeyOnOtherFingerprintOnly() {
        // Sets up broadcasting for PREFIX; its topic is PREFIX plus "-l2-broadcast", which the
        // test also listens on.
        L2CacheManager.getInstance().broadcastInit(PREFIX);
        L2CacheBuilder builder = L2CacheBuilder.builder().l2Prefix(PREFIX).broadcast(true);
        L2Cache<Object> cache = builder.buildCache("core-broadcast");
        builder.buildCache("core-broadcast-second");
        List<CacheRefreshNotification> received = new CopyOnWriteArrayList<>();
        RTopic topic = RedissonFactory.getInstance().getClient().getTopic(PREFIX + "-l2-broadcast", new SerializationCodec());
        topic.addListener(CacheRefreshNotification.class, (channel, n) -> received.add(n));

        cache.put("b1", "mine");
        await().atMost(Duration.ofSeconds(5)).until(() -> !received.isEmpty());
        CacheRefreshNotification own = received.get(0);
        assertEquals("core-broadcast", own.getCache());
        // The notification carries the cache name and the bare key, without a prefix.
        assertEquals("b1", own.getKey());

        otherWriter().put("b1", "theirs");
        L2CacheManager.getInstance().refreshL1Cache(own);
        // own carries this instance's fingerprint, so refreshL1Cache ignores it and L1 keeps
        // "mine" even though Redis holds "theirs".
        assertEquals("mine", cache.get("b1"));

        topic.publish(new CacheRefreshNotification("core-broadcast", "b1", "another-instance"));
        // A notification with another fingerprint drops the key from L1, so the next get returns
        // the Redis value.
        await().atMost(Duration.ofSeconds(5)).until(() -> "theirs".equals(cache.get("b1")));
    }
}
