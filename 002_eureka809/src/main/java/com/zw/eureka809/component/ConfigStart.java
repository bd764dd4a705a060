/*
 * Runs once after the Spring context starts, at order 50, to launch background workers and reset
 * link state. It submits a Feign push worker and a Redis storage worker to the shared pool. It
 * then loads platform parameters, and for each platform still flagged as server open with a main
 * client, it writes main and branch status 0, refreshes the cache and pushes a status message.
 */
package com.zw.eureka809.component;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.redis.RedisHelper;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.dao.T809SettingDao;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.queue.FeginQueue;
import com.zw.eureka809.queue.RedisQueue;
import com.zw.eureka809.work.FeginWorker;
import com.zw.eureka809.work.RedisWorker;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * <p>Description: [服务启动后执行的程序]</p>
 */
@Component
@Order(50)
public class ConfigStart implements ApplicationRunner{

	@Autowired
	private FeginClient feginClient;
	
	@Autowired
	private F3ExecutorPoolCom f3ExecutorPoolCom;
	
	@Autowired
	private FeginQueue feginQueue;
	
	@Autowired
	private T809Manager t809Manager;
	
	@Autowired 
	private T809SettingDao t809SettingDao;
	
	@Autowired
	private MsgUtil msgUtil;

	@Autowired
	private RedisQueue redisQueue;

	@Autowired
	private RedisHelper redisHelper;
	
	@Override
	public void run(ApplicationArguments applicationArguments) throws Exception {
		
		/**  启动 fegin worker */
		FeginWorker feginWorker = new FeginWorker(feginQueue, feginClient);
		f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable("FEGIN-数据推送-worker", feginWorker);
		/**  启动 redis worker: 消息编号存入Redis */
		f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable("REDIS-数据存储-worker", new RedisWorker(redisQueue, redisHelper));
		/** 从数据库中获取平台参数，将仍标记为服务端开启且主链路连接的平台链路状态重置 */
		List<T809PlatformParam> t809PlatformParamList = t809SettingDao.getPlatFrom("", 1);
		if (t809PlatformParamList == null || t809PlatformParamList.size() == 0 ) {
			return;
		}
		
		t809PlatformParamList.stream().forEach(plate -> {
			// Objects.equals handles null Integer flags, so a platform with a null server status
			// or null main-client flag is skipped.
			if(Objects.equals(plate.getServerStatus(), 1) 
				&& Objects.equals(plate.getMainClient() , 1) ) {
				// Persisted with isUpdateMainClient false, so the main-client flag keeps its value
				// of 1. The in-memory copy is then set to match before it is cached.
				t809Manager.updateMainStatus(plate, 0, false);
				t809Manager.updateBranchStatus(plate,0);
				plate.setMainStatus(0);
				// Branch server 1 is set only on the cached copy.
				plate.setBranchServer(1);
				plate.setBranchStatus(0);
				t809Manager.putT809PlatformParam(plate);
				// One status message per reset platform is sent after its cache entry is replaced.
				feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(plate.getId()));
			}
		});
		
	}
	
}
