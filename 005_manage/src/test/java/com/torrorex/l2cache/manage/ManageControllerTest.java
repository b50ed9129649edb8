/*
 * Starts a Spring Boot context with MockMvc and calls the /l2cache/manage endpoints. It works
 * against two caches built in buildCaches under one Redis prefix: the default "base-object-cache"
 * and "manage-users". Each response is JSON with a success flag, a value and a message. Requests
 * name a cache with cache-name and give the key without the cache name, which the controller
 * prepends: key=1 in manage-users reads the entry stored as "manage-users:1".
 */
package com.torrorex.l2cache.manage;

import com.alicp.jetcache.support.StatInfo;
import com.torrorex.l2cache.L2Cache;
import com.torrorex.l2cache.L2CacheBuilder;
import com.torrorex.l2cache.l2.JedisPoolFactory;
import com.torrorex.l2cache.monitor.L2Monitor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import redis.clients.jedis.Jedis;

import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

@SpringBootTest
@AutoConfigureMockMvc
class ManageControllerTest {
    private static final String PREFIX = "l2cache-manage-test";
    private static L2Cache<Object> base;
    private static L2Cache<Object> users;

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    @Autowired
    MockMvc mvc;

    @BeforeAll
    static void buildCaches() {
        // Clears keys under the prefix before the caches are built.
        try (Jedis jedis = JedisPoolFactory.getInstance().getPool().getResource()) {
            jedis.keys(PREFIX + "*").forEach(jedis::del);
        }
        // The cache used when a request has no cache-name, as the key=1 request below shows.
        base = L2CacheBuilder.builder().l2Prefix(PREFIX).buildCache("base-object-cache");
        users = L2CacheBuilder.builder().l2Prefix(PREFIX).buildCache("manage-users");
    }

    private ResultActions postJson(String path, String json) throws Exception {
        return mvc.perform(post("/l2cache/manage/" + path).contentType(MediaType.APPLICATION_JSON).content(json));
    }

    @Test
    void getReadsTheCachedValue() throws Exception {
        users.put("manage-users:1", "alice");
        base.put("base-object-cache:1", "base");
        mvc.perform(get("/l2cache/manage/get?cache-name=manage-users&key=1"))
                .andExpect(jsonPath("$.success").value(true)).andExpect(jsonPath("$.value").value("alice"));
        mvc.perform(get("/l2cache/manage/get?key=1")).andExpect(jsonPath("$.value").value("base"));
        // An unregistered cache name fails with this message.
        mvc.perform(get("/l2cache/manage/get?cache-name=unknown&key=1"))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("cache name is not exist"));
    }

    @Test
    void removeAndRefreshL1() throws Exception {
        users.put("manage-users:2", "bob");
        // remove takes a JSON body and deletes the entry from L1 and from Redis, where the key is
        // the prefix, ':' and the full cache key.
        postJson("remove", "{\"cache-name\": \"manage-users\", \"key\": \"2\"}").andExpect(jsonPath("$.success").value(true));
        assertNull(users.get("manage-users:2"));
        try (Jedis jedis = JedisPoolFactory.getInstance().getPool().getResource()) {
            assertFalse(jedis.exists(PREFIX + ":manage-users:2"));
        }

        users.put("manage-users:3", "in L1");
        // another instance's write, straight to Redis
        L2CacheBuilder.builder().l2Prefix(PREFIX).buildCache("manage-other-writer").put("manage-users:3", "in Redis");
        assertEquals("in L1", users.get("manage-users:3"));
        // refresh-l1 drops the L1 copy, so the next get reads the other writer's value from Redis.
        postJson("refresh-l1", "{\"cache-name\": \"manage-users\", \"key\": \"3\"}").andExpect(jsonPath("$.success").value(true));
        assertEquals("in Redis", users.get("manage-users:3"));
    }

    @Test
    void cacheConfigurationSizeAndNames() throws Exception {
        mvc.perform(get("/l2cache/manage/cache?cache-name=manage-users"))
                .andExpect(jsonPath("$.value.config.name").value("manage-users"))
                .andExpect(jsonPath("$.value.config.l2Prefix").value(PREFIX));
        mvc.perform(get("/l2cache/manage/size?cache-name=manage-users"))
                .andExpect(jsonPath("$.message").value("manage-users cache size:" + users.getTotalCacheObjectSize() / (4.0 * 1024 * 1024) + "M"));
        // Without cache-name, the size covers all caches.
        mvc.perform(get("/l2cache/manage/size")).andExpect(jsonPath("$.message").value(startsWith("all cache size:")));
        mvc.perform(get("/l2cache/manage/name/list"))
                .andExpect(jsonPath("$.value", hasItems("base-object-cache", "manage-users")));
    }

    @Test
    void monitorStartsStopsAndShows() throws Exception {
        // monitor turns monitoring on or off according to the boolean in the body.
        postJson("monitor", "{\"cache-name\": \"manage-users\", \"monitor\": true}").andExpect(jsonPath("$.success").value(true));
        // stopping a monitor that was never started fails, so this also shows that the start took place
        postJson("monitor", "{\"cache-name\": \"manage-users\", \"monitor\": false}").andExpect(jsonPath("$.success").value(true));

        StatInfo statInfo = new StatInfo();
        statInfo.setStartTime(42L);
        // The monitor endpoint lists collected statistics by cache name, and the test expects this
        // entry, with startTime 42, to come first.
        L2Monitor.getInstance().collect("manage-users", statInfo);
        mvc.perform(get("/l2cache/manage/monitor"))
                .andExpect(jsonPath("$.value.manage-users[0].startTime").value(42));
    }
}
