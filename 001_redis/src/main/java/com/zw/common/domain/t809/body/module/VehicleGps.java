package com.zw.common.domain.t809.body.module;

import java.io.Serializable;

import lombok.Data;

/**
 * One vehicle position: the 2011 GNSS_DATA fields (longitude and latitude in 1e-6 degrees, vec1
 * and vec2 in km/h, vec3 in km), plus the 1603 up/down flag and the location time (yyyy-MM-dd
 * HH:mm:ss) that decides whether a position is older than the last login.
 */
@Data
public class VehicleGps implements Serializable {
    /** Length of the JT/T 808 location body that the 2019 GNSS_DATA carries. */
    public static final int LOCATION_808_LENGTH = 28;

    /**
     * Starts at 0, while every other field starts null until set.
     */
    private Integer excrypt = 0;
    private Integer year;
    private Integer month;
    private Integer day;
    private Integer hour;
    private Integer minute;
    private Integer second;
    /**
     * Stored in 1e-6 degrees as the class comment says, e.g. 116397128.0 means 116.397128 degrees.
     */
    private Double lon;
    private Double lat;
    private Integer vec1;
    private Integer vec2;
    private Long vec3;
    private Integer direction;
    private Integer altitude;
    private Long state;
    private Long alarm;
    private Integer upDown;
    private String locationTime;

    /**
     * Always 28, whatever the fields hold; it is not computed from them.
     */
    public Integer getDataLength() {
        return LOCATION_808_LENGTH;
    }
}
