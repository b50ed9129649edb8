/*
 * Reads l1 size, broadcast topic prefix and L2 prefix from properties, with defaults 20 and "l2"
 * for two of them, and exposes the cache aspect as a bean.
 */
package com.torrorex.l2cache.config;

import com.torrorex.l2cache.L2CacheManager;
import com.torrorex.l2cache.aspect.L2CacheAspect;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class L2CacheAspectAutoConfiguration{
    @Value("${l2-cache.l1.size-mb:20}") private long size;
    @Value("${l2-cache.broadcast.topic-prefix:original}") private String l2BroadcastTopicPrefix;
    @Value("${l2-cache.l2.prefix:l2}") private String l2Prefix;

    @Bean
    public L2CacheAspect l2CacheAspect(){
        // Broadcast and size are set on the manager before the aspect is constructed, because the
        // constructor already builds the base cache.
        L2CacheManager.getInstance().broadcastInit(l2BroadcastTopicPrefix);
        L2CacheManager.getInstance().setCacheSize(size);
        return new L2CacheAspect(l2Prefix);
    }
}
