/*
 * Checks L1 size accounting and the size limit on a cache built directly with L2CacheBuilder. It
 * reads getCacheTotalSize for one cache and, with null, for all caches.
 */
package com.torrorex.l2cache;

import com.torrorex.l2cache.exception.L1CacheSizeLimitException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class L1CacheSizeTest {

    @Test
    void putsAndRemovalsMoveTheSizeAndTheLimitHolds() {
        L2CacheManager manager = L2CacheManager.getInstance();
        L2Cache<Object> cache = L2CacheBuilder.builder().l2Prefix("l2cache-size-test").buildCache("size-test");
        double empty = manager.getCacheTotalSize("size-test");
        byte[] fiveMb = new byte[5 * 1024 * 1024];

        // A 1 MB limit, which the 5 MiB array exceeds; after that, even small puts and
        // computeIfAbsent loads throw.
        manager.setCacheSize(1);
        cache.put("big", fiveMb);
        assertTrue(manager.getCacheTotalSize("size-test") > empty + 1);
        assertTrue(manager.getCacheTotalSize(null) >= manager.getCacheTotalSize("size-test"));
        assertThrows(L1CacheSizeLimitException.class, () -> cache.put("small", "v"));
        assertThrows(L1CacheSizeLimitException.class, () -> cache.computeIfAbsent("never-stored", k -> "v"));

        cache.remove("big");
        assertEquals(empty, manager.getCacheTotalSize("size-test"), 0.01);
        cache.put("small", "v");

        // With -1 both 5 MiB puts succeed, and replacing them with a short string brings the
        // measured total back under 0.01.
        manager.setCacheSize(-1);
        cache.put("big", fiveMb);
        cache.put("big2", fiveMb);
        cache.put("big", "replaced");
        cache.put("big2", "replaced");
        assertTrue(manager.getCacheTotalSize("size-test") < 0.01);
    }
}
