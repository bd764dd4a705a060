package com.zw.common.redis;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Redis reached through its sentinels (comma separated host:port), bound from redis.*.
 */
@Component
@ConfigurationProperties(prefix = "redis")
@Data
public class RedisConfig {
    /**
     * When false, RedisHelper's reads answer null or false and its writes do nothing, as
     * RedisHelperTest checks.
     */
    private boolean enableRedis;
    private String sentinels;
    private String password;
    /**
     * These are the pool limits, and they fall back to these defaults when redis.* does not set
     * them.
     */
    private int maxActive = 8;
    private int maxIdle = 8;
    private long maxWait = 3000;
    private boolean testOnBorrow;
}
