/*
 * Holds the platform id, the warning source and time, a data type and serial, the supervision
 * deadline and level, and the supervisor's contacts.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * Alarm supervision request (0x9401).
 */
@Data
public class SupervisionReq extends MainModule {
    private String platformId;
    private Integer warnSrc;
    private Long warnTime;
    private Integer dataType;
    private Integer msgSn;
    private Long supervisionEndTime;
    private Integer supervisionLevel;
    private String supervisor;
    private String supervisionTel;
    private String supervisionEmal;
}
