/*
 * A Lombok data holder for one reported stretch of operation: its start and end time and
 * coordinates, and the mileage value oreratemil.
 */
package com.zw.common.domain.t809.body.module.oilSupplement;

import com.zw.common.domain.t809.body.module.MainModule;

import lombok.Data;

/**
 * Operating mileage of a 1603 vehicle (0x120B).
 */
@Data
public class AutoReportOperatKiloment extends MainModule {
    private Long startTime;
    private Integer startLon;
    private Integer startLat;
    private Long endTime;
    private Integer endLon;
    private Integer endLat;
    private Integer oreratemil;
}
