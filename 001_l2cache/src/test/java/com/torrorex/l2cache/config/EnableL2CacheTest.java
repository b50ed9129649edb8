/*
 * Starts a Spring Boot context with @EnableL2Cache and properties for the Redis prefix, host and
 * port, a 1 MB L1 limit and the broadcast topic prefix. It then calls annotated methods on a Books
 * bean to check caching against Redis at localhost:6379. Books counts every real execution, so
 * each test reads runs() before and after its calls to tell cache hits from executions. The tests
 * share the bean, its counter and the Redis keys, so they use distinct ids and relative counts.
 */
package com.torrorex.l2cache.config;

import com.torrorex.l2cache.L2CacheManager;
import com.torrorex.l2cache.annotation.L2CacheEvict;
import com.torrorex.l2cache.annotation.L2CachePut;
import com.torrorex.l2cache.annotation.L2Cacheable;
import com.torrorex.l2cache.broadcast.CacheRefreshNotification;
import com.torrorex.l2cache.l2.JedisPoolFactory;
import com.torrorex.l2cache.l2.RedissonFactory;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.redisson.codec.SerializationCodec;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import redis.clients.jedis.Jedis;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest(properties = {"l2-cache.l2.prefix=l2cache-starter-test", "l2-cache.redis.host=localhost",
        "l2-cache.redis.port=6379", "l2-cache.l1.size-mb=1", "l2-cache.broadcast.topic-prefix=starter-test"})
class EnableL2CacheTest {
    // The l2-cache.l2.prefix value plus the ':' separator, so inRedis("starter-books:1") checks
    // the key "l2cache-starter-test:starter-books:1".
    private static final String PREFIX = "l2cache-starter-test:";

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableL2Cache
    static class App {
        @Bean
        Books books() {
            return new Books();
        }
    }

    static class Books {
        private final AtomicInteger runs = new AtomicInteger();

        public int runs() {
            return runs.get();
        }

        /**
         * With broadcast on, storing a result publishes a notification whose key is the cache
         * name, ':' and the id, such as "starter-books:topic".
         */
        @L2Cacheable(cacheNames = "starter-books", key = "#id", broadcast = true)
        public String find(String id) {
            return "book-" + id + "-" + runs.incrementAndGet();
        }

        /**
         * A null id is cached under the key "none" rather than skipped.
         */
        @L2Cacheable(cacheNames = "starter-books", key = "#id", allowCacheKeyNull = true, cacheKeyNullDefaultValue = "none")
        public String findNullable(String id) {
            return "nullable-" + runs.incrementAndGet();
        }

        /**
         * With no key given, the test expects the Redis key to be the method signature followed by
         * the argument list, "[]" when there are none.
         */
        @L2Cacheable(cacheNames = "starter-books")
        public String all() {
            return "all-" + runs.incrementAndGet();
        }

        @L2Cacheable(cacheNames = "starter-books")
        public String byAuthor(String author) {
            return author + "-" + runs.incrementAndGet();
        }

        /**
         * The key expression gives "cover:big" for cover("big"), stored as
         * "starter-books:cover:big".
         */
        @L2Cacheable(cacheNames = "starter-books", key = "#root.methodName + ':' + #p0")
        public byte[] cover(String id) {
            runs.incrementAndGet();
            // A 5 MiB result is larger than the 1 MB L1 limit, so caching it leaves L1 full.
            return new byte[5 * 1024 * 1024];
        }

        /**
         * With cacheNull = false, a null return leaves the existing entry in place.
         */
        @L2CachePut(cacheNames = "starter-books", key = "#id", cacheNull = false)
        public String save(String id, String title) {
            runs.incrementAndGet();
            return title;
        }

        @L2CacheEvict(cacheNames = "starter-books", key = "#id")
        public void delete(String id) {
            runs.incrementAndGet();
        }
    }

    @Autowired
    Books books;

    @BeforeAll
    static void cleanRedis() {
        // Deletes every key under the prefix once before the tests, so inRedis cannot be satisfied
        // by keys left in Redis.
        try (Jedis jedis = JedisPoolFactory.getInstance().getPool().getResource()) {
            jedis.keys(PREFIX + "*").forEach(jedis::del);
        }
    }

    private static boolean inRedis(String key) {
        try (Jedis jedis = JedisPoolFactory.getInstance().getPool().getResource()) {
            return jedis.exists(PREFIX + key);
        }
    }

    @Test
    void settingsReachTheirPlaces() {
        assertEquals("l2cache-starter-test", L2CacheManager.getInstance().get("base-object-cache").getConfig().getL2Prefix());
        try (Jedis jedis = JedisPoolFactory.getInstance().getPool().getResource()) {
            assertTrue(jedis.getConnection().toString().contains("localhost:6379"));
        }
        assertEquals("redis://localhost:6379", RedissonFactory.getInstance().getClient().getConfig().useSingleServer().getAddress());

        List<String> keys = new CopyOnWriteArrayList<>();
        // The topic name is the topic-prefix property plus "-l2-broadcast". The list is
        // copy-on-write because the Redisson listener adds to it from another thread while the
        // test thread reads it.
        RedissonFactory.getInstance().getClient().getTopic("starter-test-l2-broadcast", new SerializationCodec())
                .addListener(CacheRefreshNotification.class, (channel, n) -> keys.add(n.getKey()));
        books.find("topic");
        // Delivery is asynchronous, so the test waits up to five seconds for the key.
        await().atMost(Duration.ofSeconds(5)).until(() -> keys.contains("starter-books:topic"));
    }

    @Test
    void cacheableRunsTheMethodOnceAKey() {
        String first = books.find("1");
        // Equal strings prove a hit, since a second run would end with a higher counter value.
        assertEquals(first, books.find("1"));
        assertTrue(inRedis("starter-books:1"));
        assertEquals(books.all(), books.all());
        assertTrue(inRedis("String com.torrorex.l2cache.config.EnableL2CacheTest$Books.all()[]"));
        assertEquals(books.byAuthor("ann"), books.byAuthor("ann"));
        assertTrue(books.byAuthor("bob").startsWith("bob-"));
        assertEquals(books.findNullable(null), books.findNullable(null));
        assertTrue(inRedis("starter-books:none"));

        // find does not set allowCacheKeyNull, so a null key is not cached and both calls run the
        // method: runs + 2.
        int runs = books.runs();
        books.find(null);
        books.find(null);
        assertEquals(runs + 2, books.runs());
    }

    @Test
    void fullL1FallsBackToTheMethod() {
        // Fills L1 past its limit. The finally block removes the entry so that later tests get a
        // usable L1 again.
        books.cover("big");
        try {
            int runs = books.runs();
            // With L1 full the results are not cached, so each call runs and the counter suffixes
            // differ.
            assertNotEquals(books.find("while-full"), books.find("while-full"));
            assertEquals(runs + 2, books.runs());
        } finally {
            L2CacheManager.getInstance().get("starter-books").remove("starter-books:cover:big");
        }
    }

    @Test
    void putAlwaysRunsAndReplaces() {
        books.find("2");
        int runs = books.runs();
        assertEquals("second", books.save("2", "second"));
        assertEquals("second", books.find("2"));
        assertEquals("second", books.save("2", "second"));
        // Two saves are counted, because the put runs the method every time, while find("2") in
        // between is a hit.
        assertEquals(runs + 2, books.runs());
        // The null is returned to the caller but not stored, so find still sees "second".
        assertNull(books.save("2", null));
        assertEquals("second", books.find("2"));
    }

    @Test
    void evictRemovesFromBothLevels() {
        String first = books.find("3");
        books.delete("3");
        // The evict clears Redis, and the different result from find shows the L1 entry is gone
        // too.
        assertFalse(inRedis("starter-books:3"));
        assertNotEquals(first, books.find("3"));
    }
}
