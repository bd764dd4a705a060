/*
 * Holds the channel id, avitemType, an authorisation code and the GNSS data as raw bytes.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * Real-time video request (0x9801).
 */
@Data
public class RealVideoStartUp extends MainModule {
    private Integer channelId;
    private Integer avitemType;
    private String authorizeCode;
    private byte[] gnssData;
}
