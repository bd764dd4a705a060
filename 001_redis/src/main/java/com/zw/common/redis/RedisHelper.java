/*
 * Wraps a Jedis sentinel connection pool as a Spring component and offers per-call helpers for
 * strings, hashes, key scans, deletes and pipelined batches against a chosen database index. The
 * pool is built once after injection from RedisConfig and held in a static field shared by every
 * instance. Each helper borrows a connection through getJedis, which selects the database and
 * rebuilds the pool after failures that span at least ten seconds. Each helper then hands the
 * connection back through returnResource in a finally block. Most helpers log exceptions and
 * return null, false, an empty value or nothing instead of throwing.
 */
package com.zw.common.redis;

import com.zw.common.domain.RedisBean;
import com.zw.common.utils.DateTimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * redis帮助类
 *
 */
@Component
public class RedisHelper {
	private static final Logger log = LoggerFactory.getLogger(RedisHelper.class);
	
	/**Redis连接池*/
	private static JedisSentinelPool jedisPool = null;
	
	/**重连开始时间*/
	private static Long reconnectionStartPoint = null;
	
	/**Redis重连间隔时间(秒)*/
	private static final int RECONNECTION_INTERVAL = 10;
	
	/**
	 * Supplies the enable switch, sentinel list, password and pool limits; init reads it at
	 * startup and again on every reconnect.
	 */
	@Autowired
	private RedisConfig redisConfig;
	/**
	 * 初始化Redis连接池
	 */
	@PostConstruct
    private  void init() {
		// When Redis is disabled, jedisPool stays null, so every getJedis call returns null.
		if (!redisConfig.isEnableRedis()) {
			return;
		}
		// Sentinels arrive as one comma-separated string, so "h1:26379,h2:26379" yields two
		// entries, and the set drops repeated addresses.
		String[] sentinelArry = redisConfig.getSentinels().split(",");
		Set<String> sentinelSet = new HashSet<>(Arrays.asList(sentinelArry));
        try {
            JedisPoolConfig config = new JedisPoolConfig();
            config.setMaxTotal(redisConfig.getMaxActive());
            config.setMaxIdle(redisConfig.getMaxIdle());
            config.setMaxWaitMillis(redisConfig.getMaxWait());
            config.setTestOnBorrow(redisConfig.isTestOnBorrow());
			if(!sentinelSet.isEmpty()){
                // The master name is fixed, and the pool asks the sentinels where that master
                // currently runs.
                jedisPool = new JedisSentinelPool("mymaster", sentinelSet,config, redisConfig.getPassword());
            }
        } catch(Exception e){
            // A failure is only logged. jedisPool keeps its prior value: null at startup, or the
            // just-closed pool after a reconnect. getJedis later meets the failure and retries on
            // its own schedule.
            log.error("First create JedisPool error : "+e);
        }
	}
	
	/**
	 * 获取Redis实例
	 * @param dbIndex 
	 * @return Jedis
	 */
	public synchronized Jedis getJedis(int dbIndex) {
		// Stays null when no pool exists, or when borrowing fails and no reconnect succeeds; the
		// method is synchronized, so the failure clock is checked by one caller at a time.
		Jedis jedis = null;
        try {
			if(jedisPool != null){
                jedis = jedisPool.getResource();
                jedis.select(dbIndex);
                // A successful borrow clears the failure clock, so the next outage starts a fresh
                // window.
                reconnectionStartPoint = null;
            }
        } catch (Exception e){
            log.error("Get jedis error :{} ",e);
            // 获取redis资源异常,尝试重连至redis
            Long nowTime = DateTimeUtil.getNowSecondTimestamp();
            // The first failure only marks the window start; 0 is below the interval, so no
            // reconnect happens on it.
            if(reconnectionStartPoint == null){
                reconnectionStartPoint = nowTime;
            }
            // Example: failures begin at t=100, so the start is 100; a failure at 105 only logs,
            // and one at 110 gives 10 >= 10, which rebuilds the pool.
            if(nowTime - reconnectionStartPoint >= RECONNECTION_INTERVAL){
                try{
                    // 开始重新连接redis
                    reconnectionRedis();
                    // 重连之后再尝试获取redis资源
                    jedis = jedisPool.getResource();
                    if(jedis == null){
                        throw new JedisConnectionException("redis reconnection failed");
                    }
                    jedis.select(dbIndex);
                    // 重连redis成功,重连开始时间点置空
                    reconnectionStartPoint = null;
                    log.info("Redis重连成功！");
                } catch (Exception e1){
                    // 重连失败,修改重连开始时间点为当前时间
                	reconnectionStartPoint = nowTime;
                    // Because the start was just moved to nowTime, the next reconnect waits a full
                    // interval again.
                    log.error("Redis重连失败！将在{}s后再次尝试重连", RECONNECTION_INTERVAL, e1);
                }
            }
        }
		return jedis;
	}
	
	/**
	 * 1.先关闭连接池<br>
	 * 2.重连，再初始化jedisPool<br>
	 */
	public void reconnectionRedis(){
	    // Only an existing pool is rebuilt; with none, the call does nothing.
	    if(jedisPool != null){
            jedisPool.close();
            // 重连，再初始化jedisPool
            init();
        }
    }
	
	/**
	 * 返回连接
	 * @param jedis
	 */
	public void returnResource(Jedis jedis){
		// Closing a pooled Jedis hands it back to its pool instead of ending the connection; the
		// null check covers failed borrows.
		if (jedis != null) {
			jedis.close();
		}
    }

	/**
	 * 是否包含key
	 * @param key
	 * @param dbIndex
	 * @return true 有<br>
	 * 		   false 无
	 */
	public boolean isContainsKey(String key, int dbIndex) {
		Jedis jedis = null;
		try {
			jedis = getJedis(dbIndex);
			if (jedis != null) {
				// A failed connection also leads to false, so false does not prove the key is
				// absent.
				if (jedis.exists(key)) {
					return true;
				}
			}
		} catch (Exception e) {
			log.error("Set key error : "+ e);
		} finally {
			returnResource(jedis);
		}
		return false;
	}
	
	/**
	 * set key value
	 * @param key
	 * @param value
	 * @param dbIndex
	 */
	public void setString(String key, String value, int dbIndex) {
		Jedis jedis = null;
		try {
			jedis = getJedis(dbIndex);
			// A null or empty value is stored as the empty string.
			value = StringUtils.isNotEmpty(value) ? value : "";
			jedis.set(key, value);
		} catch (Exception e) {
			log.error("Set key error : "+ e);
		} finally {
			returnResource(jedis);
		}
	}
	/**
	 * set key value
	 * @param key
	 * @param value
	 * @param dbIndex
	 */
	public void setString(String key, String value, int dbIndex, int seconds) {
		Jedis jedis = null;
		try {
			jedis = getJedis(dbIndex);
			value = StringUtils.isNotEmpty(value) ? value : "";
			// NX writes only when the key is absent, so an existing key keeps both its value and
			// its TTL; EX sets the lifetime in seconds.
			jedis.set(key, value, "NX", "EX", seconds);
		} catch (Exception e) {
			log.error("Set key error : "+ e);
		} finally {
			returnResource(jedis);
		}
	}
	
	/**
	 * 管道批量处理 set / hset / del
	 * @param list
	 * @param dbIndex
	 */
	public void setStringPipeline(List<RedisBean> list, int dbIndex) {
		Jedis jedis = null;
		try {
			// Returns before borrowing, so an empty batch takes no connection.
			if (Objects.isNull(list) || list.isEmpty()) {
				return;
			}
			jedis  = getJedis(dbIndex);
			Pipeline pl = jedis.pipelined();
			for (RedisBean redisBean: list) {
				// Type codes: 0 is a plain string, 1 is a hash field and 2 is a delete; any other
				// code is skipped without notice.
				switch (redisBean.getType()) {
				case 0:
					if (redisBean.getSeconds() > 0) {
						// A positive lifetime uses SETEX; zero or negative stores the value with
						// no expiry.
						pl.setex(redisBean.getKey(), redisBean.getSeconds(), redisBean.getData()); 
					} else {
						pl.set(redisBean.getKey(), redisBean.getData());
					}
					break;
				case 1:
					pl.hset(redisBean.getKey(), redisBean.getFeild(), redisBean.getData());
					if (redisBean.getSeconds() > 0) {
						// EXPIRE applies to the whole hash, so each field written with seconds
						// resets the TTL for all of that key's fields.
						pl.expire(redisBean.getKey(), redisBean.getSeconds());
					}
					break;
				case 2:
					pl.del(redisBean.getKey());
					break;
				}
			}
			// Sends every queued command and reads the replies; nothing reaches Redis before this
			// call.
			pl.sync();
		} catch (Exception e) {
			log.error("Redis 管道存储异常:{}", e.getMessage(), e);
		} finally {
			returnResource(jedis);
		}
	}
	

	public String get(String key, int dbIndex) {
		Jedis jedis = null;
		String result = null;
		try {
			jedis = getJedis(dbIndex);
			if (jedis != null) {
				// Takes two round trips, and a missing key, an absent connection and a failure all
				// yield null.
				if (jedis.exists(key)) {
					result = jedis.get(key);
				} else {
					return null;
				}
			} else {
				return null;
			}
			
		} catch (Exception e) {
			log.error("Set key error : "+ e);
		} finally {
			returnResource(jedis);
		}
		return result;
	}
	
	
	public void setAppendString(String key, String value, int dbIndex) {
		Jedis jedis = null;
		try {
			jedis = getJedis(dbIndex);
			value = StringUtils.isNotEmpty(value) ? value : "";
			// APPEND creates the key when it is missing, so an empty value leaves an empty string
			// behind.
			jedis.append(key, value);
		} catch (Exception e) {
			log.error("Set key error : "+ e);
		} finally {
			returnResource(jedis);
		}
	}
	
	public Long del(String key, int dbIndex) {
		Jedis jedis = null;
		Long result = null;
		try {
			jedis  = getJedis(dbIndex);
			if (jedis != null) {
				// Returns null for a missing key and on failure; otherwise it returns the count
				// DEL reports.
				if (jedis.exists(key)) {
					result = jedis.del(key);
				} else {
					return null;
				}
			}
			
		} catch (Exception e) {
			log.error("delete key encount an error", e);
		} finally {
			returnResource(jedis);
		}
		return result;
	}
	
	public void deleteKey(String[] keys, int dbIndex) {
		Jedis jedis = null;
		try {
			jedis = getJedis(dbIndex);
			// All keys go in one DEL command.
			jedis.del(keys);
		} catch (Exception e) {
			log.error("delete key encount an error", e);
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * @param key
	 * @param seconds
	 * @param dbIndex
	 * @return
	 */
	public Long setExpire(String key, int seconds, int dbIndex) throws Exception {
		Jedis jedis = null;
		Long result = null;
		try {
			jedis = getJedis(dbIndex);
			// Redis answers 1 when the timeout was set and 0 when the key does not exist; failures
			// are logged and give null.
			result = jedis.expire(key, seconds);
		} catch (Exception e) {
			log.error("Set key error : "+ e);
		} finally {
			returnResource(jedis);
		}
		return result;
	}

	public Set<String> scanKeys(String pattern, Integer count, int dbIndex) {
		Jedis jedis = null;
		try {
			jedis = getJedis(dbIndex);
			// SCAN may return the same key more than once, so the TreeSet removes repeats and also
			// sorts the result.
			Set<String> keys = new TreeSet<>();
			ScanParams sc = new ScanParams();
			sc.match(pattern);
			if (count == null) {
				// COUNT is only a per-iteration hint to Redis; it defaults to 10 here.
				sc.count(10);
			} else {
				sc.count(count);
			}
			scanKeys(jedis, sc, keys);
			return keys;
		} catch (Exception e) {
			log.error("scan keys error: ", e);
			return null;
		} finally {
			returnResource(jedis);
		}

	}
	/**
	 * Walks the keyspace in a full cursor cycle: it starts at "0" and stops when Redis hands "0"
	 * back, with one round trip per step.
	 */
	private void scanKeys(Jedis jedis, ScanParams sc, Set<String> keys) {
		boolean cycleIsFinished = false;
		String cursor = "0";
		while(!cycleIsFinished) {
			ScanResult<String> scanRes = jedis.scan(cursor, sc);
			cursor = scanRes.getStringCursor();
			keys.addAll(scanRes.getResult());
			if (Objects.equals(cursor, "0")) {
				cycleIsFinished = true;
			}
		}
	}

	public List<String> getList(Collection<String> keys, int dbIndex) {
		Jedis jedis = null;
		List<String> result = null;
		
		try {
			jedis = getJedis(dbIndex);
			if (jedis != null) {
				if (keys != null && keys.size() > 0) {
					// MGET returns values in key order, with null for each missing key; an empty
					// collection or a missing connection leaves the result null.
					result = jedis.mget(keys.toArray(new String[keys.size()]));
				}
			}
		} catch (Exception e) {
			log.error("getList error: " + e);
		} finally {
			returnResource(jedis);
		}
		return result;
	}
	
	
	/**
	 * 获取(key)hash 数据
	 * @param key
	 * @param dbIndex
	 * @return
	 */
	public Map<String, String> getHashAllValues(String key, int dbIndex) {
		Jedis jedis = null;
		try {
			jedis = this.getJedis(dbIndex);
			// A missing key gives an empty map; null means the call failed.
			return jedis.hgetAll(key);
		} catch (Exception e) {
			log.error("Redis 管道存储异常:{}", e.getMessage(), e);
		} finally {
			returnResource(jedis);
		}
		return null;
	}
	
	/**
	 * 管道设置 redis hash field value
	 * @param list
	 * @param dbIndex
	 */
	public void setHashField(List<RedisBean> list, int dbIndex) {
		Jedis jedis = null;
		try {
			jedis = getJedis(dbIndex);
			Pipeline pl = jedis.pipelined();
			// Holds one lifetime per key, so a key with many fields gets one EXPIRE. If fields
			// carry 30 and then 60, the last positive value, 60, wins.
			Map<String, Integer> expireMap = new HashMap<>();
			for (RedisBean redisBean : list) {
				pl.hset(redisBean.getKey(), redisBean.getFeild(), redisBean.getData());
				if (redisBean.getSeconds() > 0) {
					expireMap.put(redisBean.getKey(), redisBean.getSeconds());
				}
			}
			if (!expireMap.isEmpty()) {
				// The EXPIREs are queued after every HSET, so each applies to a hash that already
				// holds its fields.
				expireMap.keySet().stream().forEach(key -> pl.expire(key, expireMap.get(key)));
			}
			pl.sync();
		} catch (Exception e) {
			log.error("Redis 管道存储异常:{}", e.getMessage(), e);
		} finally {
			returnResource(jedis);
		}
	}
	
	/**
	 * 删除hash字段
	 * @param key
	 * @param feild
	 * @param dbIndex
	 */
	public void delHashField(String key, String feild, int dbIndex) {
		Jedis jedis = null;
		try {
			jedis = getJedis(dbIndex);
			jedis.hdel(key, new String[]{feild});
		} catch (Exception e) {
			log.error("Redis 管道存储异常:{}", e.getMessage(), e);
		} finally {
			returnResource(jedis);
		}
	}
	
	/**
	 * 设置hash中的字段
	 * @param key
	 * @param feild
	 * @param value
	 * @param dbIndex
	 */
	public void setHashField(String key, String feild, String value, int dbIndex) {
		Jedis jedis = null;
		try {
			jedis = getJedis(dbIndex);
			jedis.hset(key, feild, value);
		} catch (Exception e) {
			log.error("Redis 管道存储异常:{}", e.getMessage(), e);
		} finally {
			returnResource(jedis);
		}
	}
	
	public List<String> getHashField(String key, Set<String> feilds, int dbIndex) {
		Jedis jedis = null;
		try {
			jedis = getJedis(dbIndex);
			// Values follow the set's iteration order, with null for missing fields; a failure
			// returns an empty list.
			return jedis.hmget(key, feilds.toArray(new String[feilds.size()]));
		} catch (Exception e) {
			log.error("Redis 管道存储异常:{}", e.getMessage(), e);
		} finally {
			returnResource(jedis);
		}
		return new ArrayList<String>();
	}
	
	public String getHashField(String key, String feild, int dbIndex ) {
		Jedis jedis = null;
		try {
			jedis = getJedis(dbIndex);
			// A missing field gives null, while a failure gives "", so callers can tell the two
			// apart.
			return jedis.hget(key, feild);
		} catch (Exception e) {
			log.error("Redis 管道存储异常:{}", e.getMessage(), e);
			return "";
		} finally {
			returnResource(jedis);
		}
	}
}
