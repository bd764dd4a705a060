/*
 * Holds the warning's source, type and time, a start and end time, the platform id, a line id, and
 * the info id and content.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * Warning of a vehicle (0x1402 / 0x1403).
 */
@Data
public class UpWarn extends MainModule {
    private Integer warnSrc;
    private Integer warnType;
    private Long warnTime;
    private Long startTime;
    private Long endTime;
    private String platformId;
    private Integer drvLineId;
    private Integer infoId;
    private String infoContent;
}
