/*
 * Publishes cache refresh notifications to a Redis topic through the Redisson client shared by
 * RedissonFactory. init must run before pub, because pub uses the topic that init stores. Messages
 * are encoded with Java serialization, so receivers must read them with a matching codec, as
 * Subscriber does.
 */
package com.torrorex.l2cache.broadcast;

import com.torrorex.l2cache.l2.RedissonFactory;

import java.io.Closeable;
import java.io.IOException;

import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.codec.SerializationCodec;

/**
 * 缓存刷新消息的发布者.
 *
 */
public class Publisher implements Closeable {
    private RTopic topic;

    public RedissonClient getClient(){
        return RedissonFactory.getInstance().getClient();
    }

    /**
     * 初始化.
     *
     * @param topicName 消息频道
     */
    public void init(String topicName) {
        topic = getClient().getTopic(topicName, new SerializationCodec());
    }

    /**
     * 推送缓存刷新消息.
     *
     * @param notification 消息
     */
    public void pub(CacheRefreshNotification notification) {
        topic.publish(notification);
    }

    /**
     * @see java.io.Closeable#close()
     */
    @Override
    public void close() throws IOException {
        // Shuts down the shared factory client, not a client owned by this publisher.
        RedissonFactory.getInstance().getClient().shutdown();
    }
}
