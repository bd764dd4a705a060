package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * Number of positions sent in a period (0x1101 / 0x9101).
 */
@Data
public class TotalSendBreak implements T809MsgBody {
    /**
     * One class serves both 0x1101 and 0x9101; it holds no msgID of its own.
     */
    private Integer total;
    private Long startTime;
    private Long endTime;
}
