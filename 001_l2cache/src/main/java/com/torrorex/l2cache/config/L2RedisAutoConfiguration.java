/*
 * Points the second-level store and the broadcast/version client at one Redis server once
 * properties are injected. init builds a JedisPool and a single-server Redisson client from the
 * same host and port, and hands each to its process-wide factory singleton.
 */
package com.torrorex.l2cache.config;

import com.torrorex.l2cache.l2.JedisPoolFactory;
import com.torrorex.l2cache.l2.RedissonFactory;

import javax.annotation.PostConstruct;

import org.redisson.Redisson;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import redis.clients.jedis.JedisPool;

/**
 * 将二级缓存(Jedis)与广播/版本控制(Redisson)指向配置的redis
 */
@Configuration
public class L2RedisAutoConfiguration {
    @Value("${l2-cache.redis.host:127.0.0.1}") private String host;
    @Value("${l2-cache.redis.port:6379}") private int port;

    @PostConstruct
    public void init() {
        JedisPoolFactory.getInstance().setPool(new JedisPool(host, port));
        Config config = new Config();
        config.useSingleServer().setAddress("redis://" + host + ":" + port);
        RedissonFactory.getInstance().setClient(Redisson.create(config));
    }
}
