/*
 * Holds the warning time, the source data type and serial being urged, the supervision deadline
 * and level, and the supervisor's name, phone and email.
 */
package com.zw.common.domain.t809.body.module;

import java.io.Serializable;

import lombok.Data;

/**
 * Urge request of a 1011 platform (0x1413).
 */
@Data
public class UrgeTodoReqInfo implements Serializable {
    private Long wranTime;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
    private Long supervisiorEndTime;
    private Integer supervisiorLevel;
    private String supervisior;
    private String supervisiorTel;
    private String supervisiorEmail;
}
