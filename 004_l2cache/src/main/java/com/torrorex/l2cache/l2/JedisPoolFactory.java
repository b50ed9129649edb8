/*
 * Holds one process-wide Jedis pool behind a lazily created singleton. On first use, getPool
 * builds a pool for localhost port 6379 unless setPool has already supplied one. Call setPool
 * before the first getPool, because callers that have already taken the default pool keep it.
 */
package com.torrorex.l2cache.l2;

import redis.clients.jedis.JedisPool;

/**
 * redis的连接池工厂
 *
 */
public class JedisPoolFactory {
    private static JedisPoolFactory instance;
    private JedisPool jedispool;
    public static JedisPoolFactory getInstance(){
        if (instance == null) {
            synchronized (JedisPoolFactory.class) {
                if (instance == null) {
                    instance = new JedisPoolFactory();
                }
            }
        }

        return instance;
    }

    private JedisPoolFactory() {
    }

    public JedisPool getPool(){
        if (jedispool == null){
            jedispool = new JedisPool("127.0.0.1",6379);
        }
        return jedispool;
    }

    /**
     * 用来进行配置的
     * @param jedisPool
     */
    public void setPool(JedisPool jedisPool){
        synchronized (JedisPoolFactory.class) {
            jedispool = jedisPool;
        }
    }

}
