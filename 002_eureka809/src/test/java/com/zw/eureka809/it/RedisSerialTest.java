/*
 * Checks that each platform's serial numbers per data type are stored in Redis db 5. When the
 * in-memory map loses a platform, its serials continue from Redis instead of starting again at 0.
 * A 2019 login reports the stored serials in a 0x1103 notice.
 */
package com.zw.eureka809.it;

import com.alibaba.fastjson.JSON;
import com.zw.common.redis.RedisHelper;
import com.zw.common.redis.RedisKeyVariable;
import com.zw.eureka809.component.SystemCache;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The message serial numbers of each platform's data types, kept in Redis db 5.
 */
public class RedisSerialTest extends AppTestSupport {

    @Autowired
    private RedisHelper redisHelper;

    private void sendRegister(int sn) throws Exception {
        post1200("{\"vehicleNo\":\"A12345\",\"vehicleColor\":2,\"dataType\":4609,\"data\":{\"producerId\":\"P1\"}}");
        // The trailing space keeps sn=1 from matching sn=10.
        superior.await("RECV main 0x1200 sn=" + sn + " ", 10);
    }

    private void awaitRedisSerial(int dataType, int msgSn) throws Exception {
        String key = String.format(RedisKeyVariable.SUPERIOR_809_PLATFORM_MSGSN, platId, dataType);
        awaitEquals(msgSn, () -> {
            String json = redisHelper.get(key, 5);
            // An absent key reads as null, so the wait goes on until the serial is written.
            return json == null ? null : JSON.parseObject(json).getInteger("msgSn");
        });
    }

    @Test
    public void serialsContinueFromRedisOnceTheyAreLostInMemory() throws Exception {
        platform(0);
        login();
        sendRegister(0);
        sendRegister(1);
        awaitRedisSerial(0x1201, 1);
        // The login's own 0x1001 is stored under its own key, with serial 0.
        awaitRedisSerial(0x1001, 0);
        // With the in-memory entry gone, a serial of 2 can only come from Redis.
        SystemCache.T809_DATA_TYPE_MSG_SN_MAP.remove(platId);
        sendRegister(2);
    }

    @Test
    public void a2019LoginReportsTheSerialsIn1103() throws Exception {
        platform(1012, "--version", 2019);
        login();
        sendRegister(0);
        sendRegister(1);
        awaitRedisSerial(0x1201, 1);
        logout();
        SystemCache.T809_DATA_TYPE_MSG_SN_MAP.remove(platId);
        logIn(1);
        // data type 0x1201 with serial 1 among the notice's entries
        superior.await("RECV main 0x1103 .* body=1103.*1201" + "00000001", 20);
    }
}
