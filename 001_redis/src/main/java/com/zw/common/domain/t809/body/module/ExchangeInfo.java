package com.zw.common.domain.t809.body.module;

import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * Platform exchange message (0x1300 / 0x9300): data type and its data.
 */
@Data
public class ExchangeInfo implements T809MsgBody {
    private Integer dataType;
    /**
     * A primitive long, so dataLength is 0, never null, until set.
     */
    private long dataLength;
    private JSONObject data;
}
