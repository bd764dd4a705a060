/*
 * Wraps a single VehicleGps so that one position can travel as a module.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * One position (0x1202).
 */
@Data
public class T809GpsInfo extends MainModule {
    private VehicleGps gps;
}
