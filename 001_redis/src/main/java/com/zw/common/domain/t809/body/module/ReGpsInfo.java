/*
 * Collects positions in a list whose size addVehicleGps copies into gnssCnt.
 */
package com.zw.common.domain.t809.body.module;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A batch of positions (0x1203).
 */
@Data
public class ReGpsInfo implements Serializable {
    private Integer gnssCnt = 0;
    private List<VehicleGps> gpsList = new ArrayList<>();

    /**
     * Three adds give gnssCnt 3; replacing the list through setGpsList leaves the count unchanged.
     */
    public void addVehicleGps(VehicleGps gps) {
        gpsList.add(gps);
        gnssCnt = gpsList.size();
    }
}
