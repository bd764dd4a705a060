/*
 * Tests RedisHelper against a live sentinel with no Spring context. Each helper is built by hand:
 * a RedisConfig is injected by reflection and init is invoked directly. One test runs string,
 * expiring, pipelined, hash, scan, list and delete calls on keys unique to the run. The other
 * checks that a helper with Redis disabled, and no pool left behind, answers null or false.
 */
package com.zw.common.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.zw.common.domain.RedisBean;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * RedisHelper against the Redis and sentinel (master mymaster) of scripts/services.sh.
 */
public class RedisHelperTest {

    /**
     * Every key of these tests lives in database 9, so they stay apart from data in the default
     * database.
     */
    private static final int DB = 9;

    private static RedisHelper redisHelper(boolean enabled) {
        RedisConfig config = new RedisConfig();
        config.setEnableRedis(enabled);
        config.setSentinels("127.0.0.1:26379");
        RedisHelper helper = new RedisHelper();
        ReflectionTestUtils.setField(helper, "redisConfig", config);
        ReflectionTestUtils.invokeMethod(helper, "init");
        return helper;
    }

    private static RedisBean bean(String key, String feild, String data, int type) {
        RedisBean bean = new RedisBean(key, data, DB);
        bean.setFeild(feild);
        bean.setType(type);
        return bean;
    }

    @Test
    public void callsWorkThroughTheSentinel() {
        RedisHelper redis = redisHelper(true);
        // The nanoTime suffix keeps each run's keys apart, so the pattern given to scanKeys
        // matches only keys this run made.
        String key = "redis-helper-test:" + System.nanoTime();
        redis.setString(key + ":s", "v", DB);
        assertEquals("v", redis.get(key + ":s", DB));
        // The test expects this form with an expiry to set only a missing key: the second call
        // leaves "first" in place.
        redis.setString(key + ":nx", "first", DB, 60);
        redis.setString(key + ":nx", "second", DB, 60);
        assertEquals("first", redis.get(key + ":nx", DB));

        // Types as this test uses them: 0 sets a string, 1 sets a hash field, and 2 with null data
        // removes the key, as the asserts that follow check.
        redis.setStringPipeline(Arrays.asList(bean(key + ":p", null, "p", 0), bean(key + ":h", "f", "h", 1),
                bean(key + ":s", null, null, 2)), DB);
        assertEquals("p", redis.get(key + ":p", DB));
        assertNull(redis.get(key + ":s", DB));
        redis.setHashField(key + ":h", "g", "2", DB);
        Map<String, String> hash = new HashMap<>();
        hash.put("f", "h");
        hash.put("g", "2");
        assertEquals(hash, redis.getHashAllValues(key + ":h", DB));
        redis.delHashField(key + ":h", "g", DB);
        assertNull(redis.getHashField(key + ":h", "g", DB));

        // The :s key is absent because the pipeline removed it; the three keys left come back as a
        // sorted set.
        assertEquals(new TreeSet<>(Arrays.asList(key + ":h", key + ":nx", key + ":p")), redis.scanKeys(key + ":*", 10, DB));
        // getList is expected to return values in the order of the keys given.
        assertEquals(Arrays.asList("first", "p"), redis.getList(Arrays.asList(key + ":nx", key + ":p"), DB));
        redis.deleteKey(new String[] {key + ":h", key + ":nx"}, DB);
        assertEquals(Long.valueOf(1), redis.del(key + ":p", DB));
        assertFalse(redis.isContainsKey(key + ":p", DB));
    }

    @Test
    public void disabledRedisAnswersNothing() {
        // jedisPool is static and shared with the other test. The test saves it and clears it so
        // the disabled helper starts with no pool, then restores it in finally so later tests
        // still find it.
        Object pool = ReflectionTestUtils.getField(RedisHelper.class, "jedisPool");
        ReflectionTestUtils.setField(RedisHelper.class, "jedisPool", null);
        try {
            RedisHelper redis = redisHelper(false);
            redis.setString("redis-helper-test:off", "v", DB);
            redis.setStringPipeline(Arrays.asList(bean("redis-helper-test:off", null, "v", 0)), DB);
            assertNull(redis.get("redis-helper-test:off", DB));
            assertNull(redis.scanKeys("redis-helper-test:*", 10, DB));
            assertNull(redis.getList(Arrays.asList("redis-helper-test:off"), DB));
            assertFalse(redis.isContainsKey("redis-helper-test:off", DB));
        } finally {
            ReflectionTestUtils.setField(RedisHelper.class, "jedisPool", pool);
        }
    }
}
