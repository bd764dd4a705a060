/*
 * Keeps one blocking queue of pending 809 messages per platform id in a static concurrent map.
 * sendMsg files each message under the platform id from its header and creates that queue on first
 * use. getMsg waits up to one second for the next message, and getQueueNewCount reports the
 * backlog size.
 */
package com.zw.eureka809.queue;

import com.zw.common.domain.t809.T809Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按平台缓存待发送的809消息
 */

public class T809MessageQueue {
    private  static Logger log = LoggerFactory.getLogger(T809MessageQueue.class);
    private static Map<String, LinkedBlockingQueue<T809Message>> MESSAGE_QUEUE = new ConcurrentHashMap<>();
    private T809MessageQueue () {}


    public static T809Message getMsg(String platId) throws InterruptedException {
    // An unknown platform gets a fresh empty queue that is never stored, so the poll waits the
    // full second and returns null.
    return	MESSAGE_QUEUE.getOrDefault(platId, new LinkedBlockingQueue<>()).poll(1,TimeUnit.SECONDS);
    }

    /**
     * Synchronized so that two first messages for the same platform cannot each create a separate
     * queue, with one replacing the other in the map.
     */
    public static synchronized void sendMsg(T809Message msg) {
        try {
            String plateId = msg.getMsgHead().getPlatId();
            LinkedBlockingQueue queue = MESSAGE_QUEUE.getOrDefault(plateId, new LinkedBlockingQueue<>());
            queue.put(msg);
            MESSAGE_QUEUE.put(plateId,queue);
        } catch (Exception ex) {
            T809MessageQueue.log.error("添加809缓存消息异常:{}",ex.getMessage(),ex);
        }
    }

    public static Integer getQueueNewCount(String plateId) {
        return MESSAGE_QUEUE.getOrDefault(plateId, new LinkedBlockingQueue<>()).size();
    }
}
