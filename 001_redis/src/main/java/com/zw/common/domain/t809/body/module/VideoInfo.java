package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * Video request of the slave link (0x9900 to 0x9B00).
 */
@Data
public class VideoInfo extends MainModule {
    private Integer channelId;
    private Integer avitemType;
    private Integer streamType;
    private Integer memType;
    private Long startTime;
    private Long endTime;
    private Long alarmType;
    private String authorizeCode;
    /**
     * Raw bytes here, not a VehicleGps as in TakePhotosAck.
     */
    private byte[] gnssData;
}
