package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * Request for warning statistics (0x9406).
 */
@Data
public class WarnMsgStaticsReq extends MainModule {
    /**
     * These are the bounds of the period whose warnings are counted and answered with 0x1406.
     */
    private Long startTime;
    private Long endTime;
}
