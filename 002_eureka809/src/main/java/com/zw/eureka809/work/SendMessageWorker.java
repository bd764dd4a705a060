/*
 * Replays queued messages for one platform to its main link for as long as the platform's key
 * stays in the shared send-status map. Each pass reloads the platform and quits if the main link
 * may not send. Otherwise it stamps the message head with the platform's center id and sends it,
 * and a success clears the held message and adds to the count. A failed send, an empty queue or an
 * exception removes the key and ends the loop. Any unsent held message is then handed back through
 * the queue's sendMsg.
 */
package com.zw.eureka809.work;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatForm;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.queue.T809MessageQueue;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 补传 worker
 *
 */
public class SendMessageWorker implements Runnable {
	
	private Logger log=LoggerFactory.getLogger(SendMessageWorker.class);
	
	private T809Manager t809Manager;

	private String plateId;

	private String runnableName;
	
	public SendMessageWorker(T809Manager t809Manager,String platId,String runnableName) {
		this.t809Manager=t809Manager;
		this.plateId=platId;
		this.runnableName=runnableName;
	}
	
	@Override
	public void run() {
	    T809Message t809Message=null;
	    int sendSum = 0;
		try {
			log.info("开始线程:{}进行数据补传",runnableName);
			// The key in the shared map works as the run flag, so each removal below ends the loop
			// after the current pass.
			while (T809Manager.SEND_TO_MESSAGE_STATUS.containsKey(plateId)) {
			    try {
                    T809PlatForm platForm = t809Manager.getT809PlatFormByPlatId(plateId);
                    // Stops as soon as the main link may no longer send.
                    if(t809Manager.isMainNotAllowSendMsgStatus(platForm)){
                        T809Manager.SEND_TO_MESSAGE_STATUS.remove(plateId);
                        // Returning still runs the finally block, which hands back any held
                        // message and logs the count.
                        return;
                    }
                    boolean sent;
                    if(Objects.isNull(t809Message)){
                        t809Message=T809MessageQueue.getMsg(plateId);
                    }
                    if(Objects.nonNull(t809Message)){
                        t809Message.getMsgHead().setMsgGNSSCenterId(platForm.getPlatformParam().getCenterId());
                        sent=t809Manager.sendToMainByPlateId(t809Message,plateId);
                        if(sent) {
                            sendSum ++ ;
                            t809Message=null;
                        }else{
                            T809Manager.SEND_TO_MESSAGE_STATUS.remove(plateId);
                        }
                    }else if(Objects.isNull(t809Message)){
                        T809Manager.SEND_TO_MESSAGE_STATUS.remove(plateId);
                    }
                }catch (Exception ex){
			        log.error("发送补传数据异常:{}",ex.getMessage(),ex);
			        T809Manager.SEND_TO_MESSAGE_STATUS.remove(plateId);
                }
			}
		} finally {
		    if(Objects.nonNull(t809Message)){
		        T809MessageQueue.sendMsg(t809Message);
            }
			T809Manager.SEND_TO_MESSAGE_STATUS.remove(plateId);
			log.info("结束线程:{};共补传数据:{}",runnableName,sendSum);
		}
	}
}
