/*
 * Holds the warning's source, type, time and validity period, the platform and covered platform
 * ids, plate and colour, a line id, and the warning text with its length.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * Warning forecast or announcement (0x9402 / 0x9403).
 */
@Data
public class ReadyWarn extends MainModule {
    private String platformId;
    private Integer warnSrc;
    private Integer warnType;
    private Long warnTime;
    private Long startTime;
    private Long endTime;
    private String vehicleNo;
    private Integer vehicleColor;
    private String coverPlatformId;
    private Integer drvLineId;
    private Integer warnLength;
    private String warnContent;
}
