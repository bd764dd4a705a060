package com.zw.common.redis;

import com.zw.common.domain.RedisBean;

import java.util.function.Consumer;

/**
 * Hands RedisBeans to the queue that the application registers, which writes them to Redis.
 */
public class RedisBeanQueue {

    /**
     * The field is volatile, so a consumer registered on one thread is seen by callers on any
     * thread.
     */
    private static volatile Consumer<RedisBean> queue;

    public static void register(Consumer<RedisBean> redisQueue) {
        queue = redisQueue;
    }

    public static void putRedisBean(RedisBean bean) {
        // Reading the field once means a concurrent register cannot swap the consumer between the
        // null check and the call, and until a consumer is registered, beans are dropped.
        Consumer<RedisBean> target = queue;
        if (target != null) {
            target.accept(bean);
        }
    }
}
