/*
 * Holds the object type and id, an answer time, the info id, length and content, and a start and
 * end time for requests that name a period.
 */
package com.zw.common.domain.t809.body.module;

import java.io.Serializable;

import lombok.Data;

/**
 * Platform check or supervision request (0x9301 / 0x9302).
 */
@Data
public class PlatFormReqMsg implements Serializable {
    private Integer objectType;
    private String objectId;
    private Integer answerTime;
    private Integer infoId;
    private Integer infoLength;
    private String infoContent;
    private Long startTime;
    private Long endTime;
}
