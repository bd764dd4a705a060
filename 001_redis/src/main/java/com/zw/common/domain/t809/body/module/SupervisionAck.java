/*
 * Holds the answered serial, the source data type and serial, the result and method, the operator
 * and company, and the alarm id.
 */
package com.zw.common.domain.t809.body.module;

import java.io.Serializable;

import lombok.Data;

/**
 * Answer to an alarm supervision (0x1401 / 0x1411 / 0x1412).
 */
@Data
public class SupervisionAck implements Serializable {
    private Integer msgSn;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
    private Integer result;
    private Integer method;
    private String operator;
    private String company;
    private String alarmId;
}
