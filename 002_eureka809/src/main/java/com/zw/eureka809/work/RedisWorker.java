/*
 * Runs on its own thread and repeatedly takes one bean from the queue. It writes each bean as a
 * one-element pipeline batch into the db index that bean names, until the thread is interrupted.
 */
package com.zw.eureka809.work;

import com.zw.common.domain.RedisBean;
import com.zw.common.redis.RedisHelper;
import com.zw.eureka809.queue.RedisQueue;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * redis 的worker: writes each queued RedisBean into its db.
 */
public class RedisWorker implements Runnable {

	private Logger log = LoggerFactory.getLogger(RedisWorker.class);

	private RedisQueue queue;

	private RedisHelper redisHelper;

	public RedisWorker(RedisQueue queue, RedisHelper redisHelper) {
		this.queue = queue;
		this.redisHelper = redisHelper;
	}

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				RedisBean bean = queue.getRedisBean();
				redisHelper.setStringPipeline(Collections.singletonList(bean), bean.getDbIndex());
			} catch (InterruptedException e) {
				// Restoring the interrupt flag lets the loop condition end the thread.
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				// Any other failure drops that bean and the loop goes on with the next one.
				log.error("REDIS-存储数据出错：{}", e.getMessage(), e);
			}
		}
	}
}
