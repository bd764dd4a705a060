/*
 * Collects RedisBean objects in a blocking queue that a consumer drains by blocking in
 * getRedisBean. The constructor registers setRedisBean with RedisBeanQueue as a callback.
 */
package com.zw.eureka809.queue;

import com.zw.common.domain.RedisBean;
import com.zw.common.redis.RedisBeanQueue;
import com.zw.eureka809.manager.Manager;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RedisQueue extends Manager {
    private Logger log = LoggerFactory.getLogger(RedisQueue.class);
    private LinkedBlockingQueue<RedisBean> queue = new LinkedBlockingQueue();
    private RedisQueue() {
        RedisBeanQueue.register(this::setRedisBean);
    }

    public RedisBean getRedisBean() throws InterruptedException {
        return queue.take();
    }

    public void setRedisBean(RedisBean redisBean) {
        try {
            // Past 1048575 waiting beans, the whole backlog is dropped before inserting, so the
            // queue never grows much beyond that many entries.
            if(this.queue.size() > 1048575) {
                this.queue.clear();
            }
            this.queue.put(redisBean);
        } catch (Exception e) {

        }
    }

    @Override
    public void cacheUselessClear() {

    }
}
