package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * Request for a warning's file list of a 1011 platform (0x9421).
 */
@Data
public class WarnMsgFilelistReq_Sh extends MainModule {
    /**
     * A String, matching WarnMsgFilelistAck rather than UpWarn.
     */
    private String infoId;
    private String vehicleNo;
    private Integer vehicleColor;
}
