/*
 * Registers an L2CacheAspect built with the test prefix, and a Shelf bean whose annotated methods
 * share one "json-items" cache. It checks that results are stored as JSON text and come back as
 * the declared return type, including List, Set and Map. The aspect's log lines carry a "cmd"
 * field, and stdout is captured by OutputCaptureExtension. Each test records the output length
 * before a call, so commands() sees only that call's steps, such as get, miss and set on a first
 * read. cached() reads the raw stored string through L2CacheManager, and runs() tells executions
 * from hits.
 */
package com.torrorex.l2cache.aspect;

import com.torrorex.l2cache.L2CacheManager;
import com.torrorex.l2cache.annotation.L2CacheEvict;
import com.torrorex.l2cache.annotation.L2CachePut;
import com.torrorex.l2cache.annotation.L2Cacheable;
import com.torrorex.l2cache.annotation.L2CacheableJson;
import com.torrorex.l2cache.l2.JedisPoolFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Bean;
import redis.clients.jedis.Jedis;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class L2CacheAspectJsonTest {
    /**
     * Given to the aspect, which writes it into the log's "prefix" field. cleanRedis deletes every
     * Redis key starting with it.
     */
    private static final String PREFIX = "l2cache-json-test";

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
        @Bean
        L2CacheAspect l2CacheAspect() {
            return new L2CacheAspect(PREFIX);
        }

        @Bean
        Shelf shelf() {
            return new Shelf();
        }
    }

    /**
     * A plain bean that the test expects to be stored as {"name":"..."}.
     */
    public static class Item {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    static Item item(String name) {
        Item item = new Item();
        item.setName(name);
        return item;
    }

    static class Shelf {
        private final AtomicInteger runs = new AtomicInteger();

        public int runs() {
            return runs.get();
        }

        @L2Cacheable(cacheNames = "json-items", key = "#id")
        public Item find(String id) {
            return item(id + "-" + runs.incrementAndGet());
        }

        /**
         * The 'list:', 'set:', 'map:' and 'json:' key prefixes keep these entries apart from
         * find's in the shared cache; list("a") uses "list:a".
         */
        @L2Cacheable(cacheNames = "json-items", key = "'list:' + #id")
        public List<Item> list(String id) {
            return Arrays.asList(item(id + "-" + runs.incrementAndGet()), item("second"));
        }

        @L2Cacheable(cacheNames = "json-items", key = "'set:' + #id")
        public Set<Item> set(String id) {
            return new HashSet<>(Collections.singleton(item(id + "-" + runs.incrementAndGet())));
        }

        @L2Cacheable(cacheNames = "json-items", key = "'map:' + #id")
        public Map<String, Integer> map(String id) {
            return Collections.singletonMap(id, runs.incrementAndGet());
        }

        @L2CacheableJson(cacheNames = "json-items", key = "'json:' + #id")
        public Item findJson(String id) {
            return item(id + "-" + runs.incrementAndGet());
        }

        /**
         * With no key, the key comes from the arguments, so byArgs("a") and byArgs("b") are cached
         * separately.
         */
        @L2Cacheable(cacheNames = "json-items")
        public Item byArgs(String id) {
            return item(id + "-" + runs.incrementAndGet());
        }

        /**
         * A String has no noSuchProperty, so the key expression fails. The test expects the method
         * to run on every call and nothing to be cached.
         */
        @L2Cacheable(cacheNames = "json-items", key = "#id.noSuchProperty")
        public Item badKey(String id) {
            return item(id + "-" + runs.incrementAndGet());
        }

        @L2CachePut(cacheNames = "json-items", key = "#id")
        public Item save(String id, String name) {
            runs.incrementAndGet();
            return item(name);
        }

        /**
         * Always returns null; with cacheNull = false, the entry saved earlier is kept.
         */
        @L2CachePut(cacheNames = "json-items", key = "#id", cacheNull = false)
        public Item clear(String id) {
            runs.incrementAndGet();
            return null;
        }

        @L2CacheEvict(cacheNames = "json-items", key = "#id")
        public void delete(String id) {
            runs.incrementAndGet();
        }
    }

    @Autowired
    Shelf shelf;

    @BeforeAll
    static void cleanRedis() {
        try (Jedis jedis = JedisPoolFactory.getInstance().getPool().getResource()) {
            jedis.keys(PREFIX + "*").forEach(jedis::del);
        }
    }

    /**
     * Collects the word from each "cmd":"..." match after offset from, in order of appearance.
     */
    private static List<String> commands(CapturedOutput output, int from) {
        List<String> commands = new ArrayList<>();
        Matcher matcher = Pattern.compile("\"cmd\":\"(\\w+)\"").matcher(output.getOut().substring(from));
        while (matcher.find()) {
            commands.add(matcher.group(1));
        }
        return commands;
    }

    private static String cached(String key) {
        // Stored values are JSON strings under "json-items:" plus the annotation's key, hence the
        // cast. It returns null after an evict.
        return (String) L2CacheManager.getInstance().get("json-items").get("json-items:" + key);
    }

    @Test
    void cacheableStoresJsonAndReturnsTheReturnType(CapturedOutput output) {
        int from = output.getOut().length();
        Item first = shelf.find("a");
        // A first read logs a lookup, a miss and the store.
        assertEquals(Arrays.asList("get", "miss", "set"), commands(output, from));
        assertTrue(output.getOut().contains("\"cachename\":\"json-items\""));
        assertTrue(output.getOut().contains("\"prefix\":\"" + PREFIX + "\""));
        from = output.getOut().length();
        assertEquals(first.getName(), shelf.find("a").getName());
        // The repeat read logs only the lookup and a hit.
        assertEquals(Arrays.asList("get", "hit"), commands(output, from));
        assertEquals("{\"name\":\"" + first.getName() + "\"}", cached("a"));

        List<Item> list = shelf.list("a");
        assertEquals(list.get(0).getName(), shelf.list("a").get(0).getName());
        // The cached value is read back as the declared List type with both elements.
        assertEquals(2, shelf.list("a").size());
        assertEquals(shelf.set("a").iterator().next().getName(), shelf.set("a").iterator().next().getName());
        assertEquals(shelf.map("a"), shelf.map("a"));
        int runs = shelf.runs();
        assertEquals(shelf.findJson("a").getName(), shelf.findJson("a").getName());
        // Only the first findJson call runs.
        assertEquals(runs + 1, shelf.runs());
        assertNotNull(cached("json:a"));
        assertEquals(shelf.byArgs("a").getName(), shelf.byArgs("a").getName());
        assertTrue(shelf.byArgs("b").getName().startsWith("b-"));
    }

    @Test
    void failingKeyExpressionRunsTheMethodAndCachesNothing() {
        int runs = shelf.runs();
        assertEquals("b-" + (runs + 1), shelf.badKey("b").getName());
        // Each call runs because no key could be built, so the counter suffix goes from runs + 1
        // to runs + 2.
        assertEquals("b-" + (runs + 2), shelf.badKey("b").getName());
    }

    @Test
    void putStoresAndEvictRemoves(CapturedOutput output) {
        int from = output.getOut().length();
        assertEquals("saved", shelf.save("c", "saved").getName());
        // A put logs pget and pset, with no get or miss.
        assertEquals(Arrays.asList("pget", "pset"), commands(output, from));
        assertEquals("saved", shelf.find("c").getName());
        // The null result is not stored, so find still returns "saved".
        assertNull(shelf.clear("c"));
        assertEquals("saved", shelf.find("c").getName());

        from = output.getOut().length();
        shelf.delete("c");
        // An evict logs a single remove command.
        assertEquals(Collections.singletonList("remove"), commands(output, from));
        assertNull(cached("c"));
    }
}
