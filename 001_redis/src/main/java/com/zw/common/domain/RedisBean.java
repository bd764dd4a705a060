package com.zw.common.domain;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A value queued for Redis: type 0 set (with an expiry when seconds > 0), 1 hset, 2 del, written
 * into db dbIndex.
 */
@Data
@NoArgsConstructor
public class RedisBean implements Serializable {
    private String key;
    /**
     * Hash field, used only by type 1 (hset).
     */
    private String feild;
    private String data;
    private int type;
    private int seconds;
    private int dbIndex;

    /** A plain set of data under key in db dbIndex. */
    public RedisBean(String key, String data, int dbIndex) {
        // type and seconds stay 0, so this is a set with no expiry.
        this.key = key;
        this.data = data;
        this.dbIndex = dbIndex;
    }
}
