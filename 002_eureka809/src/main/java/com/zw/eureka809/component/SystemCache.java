/*
 * Keeps per-platform caches for the 809 link: message numbers per sub-business type, cached
 * packets keyed by platform, type and number, daily location-upload counters and Kafka fetch
 * times. Message numbers are held as JSON in memory and queued to Redis through RedisBeanQueue.
 * That lets getDataTypeMaxMsgSn resume from Redis on a memory miss, and getMsgSnsByplateId preload
 * them. All maps are static, so every caller shares the same state.
 */
package com.zw.eureka809.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.config.SystemConfig;
import com.zw.common.domain.RedisBean;
import com.zw.common.redis.RedisBeanQueue;
import com.zw.common.redis.RedisHelper;
import com.zw.common.redis.RedisKeyVariable;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.SystemTimeClock;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <p>Description: [系统缓存类]</p>
 */
@Component
public class SystemCache {

	private static final Logger logger = LoggerFactory.getLogger(SystemCache.class);

	@Autowired
	private RedisHelper redisHelper;

	@Autowired
	private SystemConfig systemConfig;

	/** 完成位置信息上传计数 key:plateId , value: 计数信息 */
	public static Map<String, JSONObject> LONCATION_COUNT_MAP = new ConcurrentHashMap<>();

	/** 子业务类型对应消息编号 */
	public static Map<String, Map<Integer, JSONObject>> T809_DATA_TYPE_MSG_SN_MAP = new ConcurrentHashMap<>();

	/** 平台消息编号对应的809消息包缓存 */
	public static Map<String, byte[]> PLATE_DATA_TYPE_MSG_SN_MAP = new ConcurrentHashMap<>();

	/**
	 * 从kafka获取消息的时间缓存
	 */
	public static Map<String, Long> LAST_GET_KAFKA_MESSAGE_TIME_MAP = new ConcurrentHashMap<>();

	/**
	 * 描述：获取缓存在map中的 byte[] 消息
	 *
	 * @param plateId
	 * @param dataType 消息ID
	 * @param msgSn 消息编号
	 * @return byte[]
	 */
	public byte[] getPlateDataTypeMsgSn(String plateId, Integer dataType, Integer msgSn) {
		// Integers print in decimal, so platform p1 with type 0x1202 and number 7 gives key
		// "p1_4610_7". The setter builds the same format.
		String key = plateId + "_" + dataType + "_" + msgSn;
		return PLATE_DATA_TYPE_MSG_SN_MAP.get(key);
	}

	/**
	 * 描述：设置缓存消息
	 *
	 * @param plateId
	 * @param dataType 消息ID
	 * @param msgSn 消息编号
	 * @param bytes 消息内容
	 * @return void
	 */
	public void setPlateDataTypeMsgSn(String plateId, Integer dataType, Integer msgSn, byte[] bytes) {
		// 存入809协议包对应消息编号
		String key = plateId + "_" + dataType + "_" + msgSn;
		// With 809 cache storage off in SystemConfig, the packet is not kept and later lookups
		// return null.
		if (systemConfig.isStorage809Cache()) {
			PLATE_DATA_TYPE_MSG_SN_MAP.put(key, bytes);
		}
	}

	/**
	 * 描述：设置子业务类型消息编号
	 * 
	 * @param plateId
	 * @param dataType
	 * @param msgSn 消息编号
	 * @param time 上级有消息包往下发送的最大时间戳 s 秒
	 * @return void
	 */
	public void setDataTypeMsgSn(String plateId, int dataType, Integer msgSn,Long time) {
	    // A null time skips both the memory and the Redis update, so the given number is not
	    // recorded.
	    if( null == time ) {
	      logger.debug("{}设置子业务类型:{};消息编号：{}；失败，未设置系统时间" ,plateId,dataType,msgSn);
	      return ;
        }
		// The per-platform inner map is created on first use, with initial capacity 80.
		Map<Integer, JSONObject> msgSnMap = T809_DATA_TYPE_MSG_SN_MAP.computeIfAbsent(plateId, key -> new ConcurrentHashMap<>(80));
		JSONObject json = new JSONObject();
		json.put("dataType", dataType); // 子业务类型
		json.put("plateId", plateId); // 平台ID
		json.put("msgSn", msgSn); // 消息编号
		json.put("time", time); // 被设置消息的时间

		if( null == time) {
			logger.info("设置子业务类型消息编号:{}", String.format("0x%04X", dataType));
			return;
		}
		// Overwrites the earlier entry for this type, so memory keeps only the latest number.
		msgSnMap.put(dataType, json);

		// The same JSON is queued for Redis under a key built from the platform id and type.
		String redisKey = String.format(RedisKeyVariable.SUPERIOR_809_PLATFORM_MSGSN, plateId, dataType);
		RedisBeanQueue
				.putRedisBean(new RedisBean(redisKey, json.toJSONString(), 5));
	}

	/**
	 * 描述：获取当前子业务类型的最大消息编号
	 *
	 * @return Integer
	 */
	public synchronized Integer getDataTypeMaxMsgSn(String plateId, int dataType,Long time) {
		// Synchronized, so two callers on this bean cannot read the same number and both return
		// it.
		Map<Integer, JSONObject> msgSnMap = T809_DATA_TYPE_MSG_SN_MAP.get(plateId);
		// With a null time, setDataTypeMsgSn stores nothing, so the next call computes the same
		// number again.
		Integer msgSn = 0;
		// The number in memory is incremented, so stored 7 returns 8. A stored Integer.MAX_VALUE
		// restarts at 0 instead.
		if (msgSnMap != null && msgSnMap.containsKey(dataType)) {
			msgSn = msgSnMap.get(dataType).getInteger("msgSn");
		    if( msgSn >= Integer.MAX_VALUE) {
	            msgSn = 0;
	            setDataTypeMsgSn(plateId, dataType, msgSn,time);
	            return msgSn;
	        }
			msgSn += 1;
			setDataTypeMsgSn(plateId, dataType, msgSn,time);
			return msgSn;
		}
		// 内存中没有 Redis中查询是否存在
		String redisKey = String.format(RedisKeyVariable.SUPERIOR_809_PLATFORM_MSGSN, plateId, dataType);
		// On a memory miss the Redis copy is read. A blank value returns 0 and stores it as the
		// first number.
		String redisStr = redisHelper.get(redisKey, 5);
		if (StringUtils.isBlank(redisStr)) {
			// 如果是首次发送直接返回0
			setDataTypeMsgSn(plateId, dataType, msgSn,time);
			return msgSn;
		}
		JSONObject jsonObject = JSON.parseObject(redisStr);
		// Continues from the Redis value, so stored 41 returns 42.
		msgSn = jsonObject.getInteger("msgSn") + 1;
		// A stored value of Integer.MAX_VALUE overflows when incremented, so a negative number wraps
		// to 0 as well.
		if( msgSn >= Integer.MAX_VALUE || msgSn < 0) {
		    msgSn = 0;
		}
		setDataTypeMsgSn(plateId, dataType, msgSn,time);
		return msgSn;
	}
	
	//描述：获取当前子业务类型的最大消息编号  不修改系统当前子业务类型消息编号
	public JSONObject getDataTypeMaxMsgSnNotSet(String plateId, int dataType) {
		// Read-only: returns the stored JSON or null, and never touches Redis or the counter.
		Map<Integer, JSONObject> msgSnMap = T809_DATA_TYPE_MSG_SN_MAP.get(plateId);
		// 有 平台key
		if (msgSnMap != null && msgSnMap.containsKey(dataType)) {
			return msgSnMap.get(dataType);
		}else {
		    return null;
		}
	}

	/**
	 * Times are in whole seconds. A new entry starts at count 0 and reaches 1 on this call.
	 */
	public static void addLoncationCount(String plateId) {
		JSONObject json = LONCATION_COUNT_MAP.get(plateId);
		Long nowTime = System.currentTimeMillis() / 1000;
		if (json == null) {
			json = new JSONObject();
			json.put("beginTime", nowTime);
			json.put("count", 0);
		}

		// A new day starts the count again from this call.
		if (!DateTimeUtil.isToday(json.getLong("beginTime"))) {
			json.put("beginTime", nowTime);
			json.put("count", 0);
		}

		Integer count = json.getIntValue("count");
		// A count at Integer.MAX_VALUE restarts, so the stored count becomes 1.
		if (count >= Integer.MAX_VALUE) {
			count = 0;
		}
		json.put("count", count + 1);
		json.put("plateId", plateId);
		LONCATION_COUNT_MAP.put(plateId, json);
	}
	
	
	/**
	 * Creates the entry without counting when it is missing, keeps any existing beginTime and
	 * count, and stamps lastTime with the current second.
	 */
	public static void initLoncationCount(String plateId) {
        JSONObject json = LONCATION_COUNT_MAP.get(plateId);
        if (json == null) {
            json = new JSONObject();
            json.put("beginTime", SystemTimeClock.nowSecondTimestamp());
            json.put("count", 0);
        }
        json.put("lastTime", SystemTimeClock.nowSecondTimestamp());
        json.put("plateId", plateId);
        LONCATION_COUNT_MAP.put(plateId, json);
    }

	/**
	  * 描述：根据平台主键从Redis中加载 key子业务类型 ，value 消息编号
	  */
	public void getMsgSnsByplateId(String plateId) {
		// Finds the platform's message-number keys by a pattern scan; when nothing matches,
		// nothing is loaded.
		Set<String> keys = redisHelper.scanKeys(String.format(RedisKeyVariable.SUPERIOR_809_PLATFORM_MSGSN_ALL, plateId), 255,
				5);
		if( keys == null || keys.size() == 0 ) {
			return ;
		}
		// 跳过 0x1402、0x1403、0x1202 的消息编号
		keys.remove(String.format(RedisKeyVariable.SUPERIOR_809_PLATFORM_MSGSN, plateId, 0x1402));
		keys.remove(String.format(RedisKeyVariable.SUPERIOR_809_PLATFORM_MSGSN, plateId, 0x1403));
		keys.remove(String.format(RedisKeyVariable.SUPERIOR_809_PLATFORM_MSGSN, plateId, 0x1202));
		
		// Reads all remaining values in one batch.
		List<String> list = redisHelper.getList(keys, 5);
		JSONObject json = null;
		JSONObject oldMsgSn = null;
		for( String msgSnStr : list) {
			json = JSONObject.parseObject(msgSnStr);
			oldMsgSn = getDataTypeMaxMsgSnNotSet(plateId, json.getInteger("dataType"));
			// 内存中已有更大的消息编号时不覆盖
			if( oldMsgSn != null &&  oldMsgSn.getInteger("msgSn") > json.getInteger("msgSn")) {
				continue;
			}
			 // Goes through setDataTypeMsgSn, so each value is queued back to Redis and an entry
			 // with a null time is skipped.
			 setDataTypeMsgSn( plateId, json.getInteger("dataType"), json.getInteger("msgSn"),json.getLong("time"));
		}
	}

}
