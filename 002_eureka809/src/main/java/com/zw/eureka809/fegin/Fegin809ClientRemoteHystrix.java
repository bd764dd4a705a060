/*
 * Acts as the Feign fallback: when a call to the remote service fails, it parses the JSON back
 * into a Message, puts it on FeginQueue, and reports "success".
 */
package com.zw.eureka809.fegin;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.message.Message;
import com.zw.eureka809.queue.FeginQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Fegin调用失败时的降级处理,消息放入队列
 */
@Component
public class Fegin809ClientRemoteHystrix implements Fegin809Client{

    @Autowired
    FeginQueue feginQueue;

    private Logger logger = LoggerFactory.getLogger(Fegin809ClientRemoteHystrix.class);

    @Override
    public String sendMessage(String msg) {
        // Parsing happens here, so text that is not a valid Message JSON throws before anything is
        // queued.
        feginQueue.sendMsg(JSON.parseObject(msg,Message.class));
        // Returning "success" means callers that check the result treat a fallback as a delivered
        // message, so they do not queue it a second time.
        return "success";
    }

}
