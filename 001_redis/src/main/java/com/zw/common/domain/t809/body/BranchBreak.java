/*
 * Holds a reason code, a dynamic-info total and a start and end time; each stays null until set.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * Slave-link interruption notice (0x9007 / 0x9101).
 */
@Data
public class BranchBreak implements T809MsgBody {
    private Integer reasonCode;
    private Integer dynamicInfoTotal;
    private Long startTime;
    private Long endTime;
}
