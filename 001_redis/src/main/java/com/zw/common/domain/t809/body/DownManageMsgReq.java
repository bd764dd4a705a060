package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * Platform management request (0x9102): the period asked about.
 */
@Data
public class DownManageMsgReq implements T809MsgBody {
    private Integer dataType;
    /**
     * Set separately; nothing here derives dataLength from the other fields.
     */
    private Integer dataLength;
    private Long startTime;
    private Long endTime;
}
