/*
 * Buffers Message objects in an unbounded blocking queue: producers call sendMsg, and consumers
 * block in getMsg until a message is available.
 */
package com.zw.eureka809.queue;

import com.zw.common.domain.message.Message;
import com.zw.eureka809.manager.Manager;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FeginQueue extends Manager {
    private Logger log = LoggerFactory.getLogger(FeginQueue.class);
    private LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue();
    private FeginQueue () {}
    public Message getMsg() throws InterruptedException {
        return queue.take();
    }

    public void sendMsg(Message msg) {
        try {
            // Once more than 8191 messages are waiting, every pending message is discarded before
            // the new one is added, which keeps the backlog bounded.
            if(this.queue.size() > 8191) {
                this.queue.clear();
            }
            this.queue.put(msg);
        } catch (Exception e) {
        }
    }

    @Override
    public void cacheUselessClear() {

    }
}
