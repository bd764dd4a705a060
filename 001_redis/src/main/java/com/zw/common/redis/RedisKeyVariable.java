package com.zw.common.redis;

/**
 * The constants are format strings, and the _ALL pattern matches every key that the first format
 * builds for one platform id.
 */
public class RedisKeyVariable {

    /** Last serial of a platform's data type: platform id, data type. */
    public static final String SUPERIOR_809_PLATFORM_MSGSN = "superior_809_platform_msgsn:%s:%s";

    /** Pattern of all serials of a platform: platform id. */
    public static final String SUPERIOR_809_PLATFORM_MSGSN_ALL = "superior_809_platform_msgsn:%s:*";
}
