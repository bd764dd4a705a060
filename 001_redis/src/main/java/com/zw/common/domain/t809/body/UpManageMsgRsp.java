/*
 * Holds the answer's data type, length and platform id, the period as start and end times, and the
 * loseDymamicSum, disconnectNum and disconnectTime figures.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * Platform management answer (0x1102).
 */
@Data
public class UpManageMsgRsp implements T809MsgBody {
    private Integer dataType;
    private Integer dataLength;
    private String platformId;
    private Long startTime;
    private Long endTime;
    private Integer loseDymamicSum;
    private Integer disconnectNum;
    private Integer disconnectTime;
}
