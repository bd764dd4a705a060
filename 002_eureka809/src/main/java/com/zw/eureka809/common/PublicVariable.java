/*
 * Holds process-wide static state, mainly a map from run-thread name to status for the threads
 * that send data upward. Thread names are matched to a platform id by substring. Start checks,
 * stop requests and per-loop checks all read and write this one map.
 */
package com.zw.eureka809.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>Description: [公共变量]</p>
 */
public class PublicVariable {
	
	public static final String DEFAULT_BRANCH_IP = "0.0.0.0";
	
	/** 发送上级平台数据线程集合 */
	private static final Map<String ,Integer > SEND_T809_MAIN_STATUS = new ConcurrentHashMap<>();
	
	public static Map<String,String> T809_MSGSN_QUEUE = new ConcurrentHashMap<>();
	
	/**
	 * Removes every entry whose name contains the id. A thread polling checkGetKafkaMessage then
	 * gets -1 and reads false.
	 */
	public static void closeT809SendStatus(String plateId) {
		SEND_T809_MAIN_STATUS.keySet().stream().forEach( runThreadName -> {
			if( runThreadName.contains(plateId)) {
				SEND_T809_MAIN_STATUS.remove(runThreadName);
			}
		});
	}
	
	public static void setSendStatusBeing(String runThreadName) {
		SEND_T809_MAIN_STATUS.put(runThreadName, 1);
	}
	

	/**
	 * Returns false when any name containing the id still has an entry, and true when none does.
	 */
	public static boolean checkStartKafkaMessageThread(String plateId) {
		AtomicBoolean canStart = new AtomicBoolean(true);
		SEND_T809_MAIN_STATUS.keySet().stream().forEach( runThreadName -> {
			if( runThreadName.contains(plateId)) {
				int status = SEND_T809_MAIN_STATUS.getOrDefault(runThreadName, -1);
				if ( status != -1 ) {
					canStart.set(false);
					return;
				}
			}
		});
		return canStart.get();
	}
	
	/**
	 * True only while the name maps to 1; a missing name defaults to -1 and gives false.
	 */
	public static boolean checkGetKafkaMessage(String runTheadName) {
		int status = SEND_T809_MAIN_STATUS.getOrDefault(runTheadName, -1);
		if( status == 1 )
			return true;
		return false;
	}
	
	/** 上级平台120分钟未收到定位信息 通知
	 * 
	 */
	public static final Integer CHECK_T809_GPS_TIME = 120 * 60 * 1000; 
	
	
}
