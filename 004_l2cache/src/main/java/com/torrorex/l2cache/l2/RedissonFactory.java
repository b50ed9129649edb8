/*
 * Supplies one shared Redisson client behind a lazily created singleton, used by both Publisher
 * and Subscriber. On first use, getClient connects to a single Redis server at localhost port 6379
 * unless setClient has already stored a client.
 */
package com.torrorex.l2cache.l2;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

public class RedissonFactory {
    private static RedissonFactory instance;
    private RedissonClient redisson = null;


    public static RedissonFactory getInstance(){
        if (instance == null) {
            synchronized (RedissonFactory.class) {
                if (instance == null) {
                    instance = new RedissonFactory();
                }
            }
        }

        return instance;
    }

    private RedissonFactory() {
    }

    public RedissonClient getClient(){
        if (redisson == null){
            Config config = new Config();
            config.useSingleServer().setAddress("redis://127.0.0.1:6379");
            redisson = Redisson.create(config);
        }
        return redisson;
    }

    /**
     * 用来进行配置的
     * @param client
     */
    public void setClient(RedissonClient client){
            // Replacing the client does not shut down the client held before.
            redisson = client;
    }

}
