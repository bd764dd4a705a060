/*
 * Plain serializable holder for the alarm identification fields; Lombok generates accessors,
 * equals and hashCode over all seven fields.
 */
package com.zw.common.domain.t808.adas;

import java.io.Serializable;

import lombok.Data;

/**
 * Alarm identification of an attachment request.
 */
@Data
public class AlarmSign implements Serializable {
    private String alarmId;
    private String id;
    private Integer alarmType;
    private String time;
    private Integer count;
    private Integer serialNumber;
    private Integer reserve;
}
