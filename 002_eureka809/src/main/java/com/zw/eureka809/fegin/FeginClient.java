/*
 * Sends a Message to the remote service as JSON through Fegin809Client and logs failures.
 * Exception messages are sorted into three log texts, the second of which asks to check the
 * registry. sendMessage puts a failed message on FeginQueue; workSendMessage does so only when the
 * reply is not "success", not when the call throws.
 */
package com.zw.eureka809.fegin;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.message.Message;
import com.zw.eureka809.queue.FeginQueue;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FeginClient {
	
	@Autowired
	Fegin809Client fegin809Client;
	@Autowired
	FeginQueue feginQueue;
	
	Logger logger = LoggerFactory.getLogger(FeginClient.class);

	//发送至F3
	public boolean sendMessage(Message message) {
		try {
			String result = fegin809Client.sendMessage(JSON.toJSONString(message));
			// When the fallback has run, the reply is "success", so the message is not queued
			// again here.
			if(!Objects.equals(result,"success")) {feginQueue.sendMsg(message);}
		}catch (Exception ex){
			// String.valueOf turns a null exception message into "null", so the contains checks
			// below never throw.
			String error = String.valueOf(ex.getMessage());
			if(error.contains("Load balancer does not have available server for client")){
				logger.error("Fegin发送数据:{} 异常:{}",JSON.toJSONString(message),error);
			}else if(error.contains("feign.RetryableException")||error.contains("executing POST")){
				logger.error("Fegin发送数据:{} 请检查注册中心是否正常异常:{}",JSON.toJSONString(message),error);
			}else {
				logger.error("Fegin发送数据:{} 异常:{}",JSON.toJSONString(message),error,ex);
			}
			// The message is queued for every exception, whichever log branch ran above.
			feginQueue.sendMsg(message);
			return false;
		}
		return true;
	}

	public boolean workSendMessage(Message message){
		try {
			String result = fegin809Client.sendMessage(JSON.toJSONString(message));
			// Any exception is only logged and turned into false. Unlike sendMessage, the message
			// is not queued in that case.
			if(!Objects.equals(result,"success")) {feginQueue.sendMsg(message);}
		}catch (Exception ex){
			String error = String.valueOf(ex.getMessage());
			if(error.contains("Load balancer does not have available server for client")){
				logger.error("Fegin发送数据:{} 异常:{}",JSON.toJSONString(message),error);
			}else if(error.contains("feign.RetryableException")||error.contains("executing POST")){
				logger.error("Fegin发送数据:{} 请检查注册中心是否正常异常:{}",JSON.toJSONString(message),error);
			}else {
				logger.error("Fegin发送数据:{} 异常:{}",JSON.toJSONString(message),error,ex);
			}
			return false;
		}
		return true;
	}

}
