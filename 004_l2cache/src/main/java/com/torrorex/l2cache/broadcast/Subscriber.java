/*
 * Subscribes to a Redis topic through the shared Redisson client and passes each arriving cache
 * refresh notification to a handler. init opens the subscription and must be given the same topic
 * name the publisher uses. Messages are decoded with Java serialization to match the publisher's
 * codec.
 */
package com.torrorex.l2cache.broadcast;

import com.torrorex.l2cache.l2.RedissonFactory;

import java.io.Closeable;
import java.io.IOException;
import java.util.function.Function;

import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.codec.SerializationCodec;

/**
 * 缓存刷新消息的订阅者.
 *
 */
public class Subscriber implements Closeable {

    public RedissonClient getClient(){
        return RedissonFactory.getInstance().getClient();
    }
    /**
     * 初始化.
     *
     * @param topicName    消息频道
     * @param refreshFunc 接到缓存刷新消息后的处理方法
     */
    public void init(String topicName, Function<CacheRefreshNotification, Boolean> refreshFunc) {
        RTopic topic = getClient().getTopic(topicName,new SerializationCodec());
        // The listener is typed to CacheRefreshNotification, so messages arrive as that class. The
        // Boolean that refreshFunc returns is discarded.
        topic.addListener(CacheRefreshNotification.class,(channel,notification)->{
            refreshFunc.apply(notification);
        });
    }

    /**
     * 推送缓存刷新消息.
     * <p>
     * 订阅对象全都是消费方，本身并不发布消息
     * </p>
     *
     * @param notification 消息
     */
    public void pub(CacheRefreshNotification notification) {
    }


    /**
     * @see java.io.Closeable#close()
     */
    @Override
    public void close() throws IOException {
        RedissonFactory.getInstance().getClient().shutdown();
    }
}
