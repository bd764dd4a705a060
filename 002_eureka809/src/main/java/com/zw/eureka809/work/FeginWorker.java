/*
 * Runs a loop that takes messages from the queue and passes each to the client's send call until
 * the thread is interrupted, keeping any message whose send fails and retrying it after a
 * five-second pause.
 */
package com.zw.eureka809.work;

import com.zw.common.domain.message.Message;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.queue.FeginQueue;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * fegin 的worker
 *
 */
public class FeginWorker implements Runnable {
	
	private Logger log=LoggerFactory.getLogger(FeginWorker.class);
	
	private FeginQueue queue;
	
	private FeginClient feginClient;

	
	public FeginWorker(FeginQueue queue, FeginClient feginClient) {
		this.feginClient = feginClient;
		this.queue = queue;
	}

	@Override
	public void run() {
		Message msg = null;
		while (!Thread.currentThread().isInterrupted()) {
				try {
					// A message kept from a failed send, or from an exception thrown during
					// sending, is retried before another is taken.
					if(msg==null) {
						msg = queue.getMsg();
					}
					if(null != msg) {
						boolean result = feginClient.workSendMessage(msg);
						if(!result) {
							TimeUnit.SECONDS.sleep(5);
						}else {
							msg = null;
						}
					}
				} catch (Exception e) {
					log.error("FEGIN-发送数据出错：{}",e.getMessage(),e);
					// keep the interrupt status so the loop can stop
					if (e instanceof InterruptedException) {
						Thread.currentThread().interrupt();
					}
				}
		}
	}
}
